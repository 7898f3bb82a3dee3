/*
 * Screen for creating a shell packet for one chat or a group, selected by the type extra (0 from
 * startSingle, 1 from startGroup) and the bussid extra. On start it requests the config and shows
 * a waiting dialog. Either config callback sets the wish hint and then calls refreshPeopleCount,
 * which hides the dialog, possibly only after a group member request. Typing in either count field
 * updates the send button. send validates against the limits, trims the wish text and calls the
 * generate API, whose callbacks hide the progress indicator and then either toast the error or
 * close the screen.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import cn.cydevex.ui.widget.XCProgressHUD;
import cn.weldalor.chat.group.GroupManager;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.ShellHongbaoApi;
import com.alvevel.spelling.im.shellpager.model.ShellPaperConfig;
import com.alvevel.spelling.ui.widget.WavingProcessDialog;
import com.alvevel.spelling.user.UserInfoManager;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.toast.ToastUtils;

public class SendShellPaperActivity extends BaseActivity implements GroupManager.GroupMembersListener,
        ShellHongbaoApi.ConfigCallback, ShellHongbaoApi.GenerateCallback {
    /**
     * Id from the start methods; it is used as the group id for member lookups and is sent to the
     * generate API.
     */
    private long bussId;
    @BindView(R.id.text_send_confirm)
    TextView textSendConfirm;
    @BindView(R.id.text_shell_count)
    EditText textShellCount;
    @BindView(R.id.text_shell_have)
    TextView textShellHave;
    @BindView(R.id.text_shell_part_count)
    EditText textShellPartCount;
    @BindView(R.id.text_shell_random_desc)
    TextView textShellRandomDesc;
    @BindView(R.id.text_shell_title)
    TextView textShellTitle;
    @BindView(R.id.text_shell_total_people)
    TextView textShellTotalPeople;
    @BindView(R.id.text_wish_text)
    EditText textWishText;
    @BindView(R.id.vg_part)
    View vgPart;
    /**
     * Set by either config callback. It serves as the wish field's hint and as the text sent when
     * the field is empty.
     */
    private String defaultWishText;
    /**
     * The limits start at 1000, 100 and 25 in isAvailable. onConfigLoaded replaces them, while
     * onConfigFailed keeps them.
     */
    private int maxPartCount;
    private int maxShellCount;
    /**
     * Stays 0 for single packets; for groups it holds the member count shown on screen.
     */
    private int totalPeople;
    private int type;
    private int maxWishLen;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_send_shell_paper;
    }

    /**
     * Records a router history entry, then starts the screen with type 0. isAvailable reads both
     * extras back.
     */
    public static void startSingle(Activity activity, long singleBussId) {
        Intent intent = new Intent(activity, SendShellPaperActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("bussid", singleBussId);
        Router.getInstance().addHistory(new Pair(SendShellPaperActivity.class.getName(), "/im/shellpaper/send?type=0"));
        activity.startActivity(intent);
    }

    /**
     * Same as startSingle but with type 1, so the part count views stay visible.
     */
    public static void startGroup(Activity activity, long groupBussId) {
        Intent intent = new Intent(activity, SendShellPaperActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("bussid", groupBussId);
        Router.getInstance().addHistory(new Pair(SendShellPaperActivity.class.getName(), "/im/shellpaper/send?type=1"));
        activity.startActivity(intent);
    }

    @Override
    protected boolean isAvailable() {
        // Reads the extras first because the config callbacks and initData depend on type and
        // bussId. Missing extras give type 0 and bussId 0.
        this.type = getIntent().getIntExtra("type", 0);
        this.bussId = getIntent().getLongExtra("bussid", 0);
        // Starts loading the config. The dialog shown next is hidden later in refreshPeopleCount
        // or onMembersLoaded.
        ShellHongbaoApi.fetchConfig(this);
        WavingProcessDialog dialog = WavingProcessDialog.show(this);
        if (dialog != null) {
            dialog.setOnTouchHide(false);
        }
        // Fallback limits, used until the config loads and kept if it fails.
        this.maxShellCount = 1000;
        this.maxPartCount = 100;
        this.maxWishLen = 25;
        return true;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // For single packets, the part row, people count and random description are hidden, since
        // getPartCount fixes the part count at 1.
        if (this.type == 0) {
            this.textShellTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            this.vgPart.setVisibility(View.GONE);
            this.textShellTotalPeople.setVisibility(View.GONE);
            this.textShellRandomDesc.setVisibility(View.GONE);
        }
        // Empty fields read as 0, which leaves the button disabled until both counts are positive.
        updateSendButton();
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void onConfigLoaded(ShellPaperConfig config) {
        // Replaces all four defaults, so a config with a missing count key sets that limit to 0,
        // and validateInput then rejects every positive value for it.
        this.maxPartCount = config.getMaxPartCn();
        this.maxShellCount = config.getMaxShellCn();
        this.defaultWishText = config.getDefaultWishTips();
        this.maxWishLen = config.getMaxWishTipsLen();
        this.textWishText.setHint(this.defaultWishText);
        refreshPeopleCount();
    }

    @Override
    public void onConfigFailed() {
        // Without a config, the hint falls back to the same string resources
        // ShellPaper.getWishText uses, chosen by type; the numeric limits keep their defaults.
        if (this.type == 0) {
            this.defaultWishText = getString(R.string.shell_paper_single_wish_text);
        } else {
            this.defaultWishText = getString(R.string.shell_paper_group_wish_text);
        }
        this.textWishText.setHint(this.defaultWishText);
        refreshPeopleCount();
    }

    /**
     * For groups, a count of 0 triggers a member request and returns early, leaving the dialog up
     * until onMembersLoaded. Otherwise the count is shown and the dialog hidden. For single
     * packets totalPeople stays 0 and goes into the hidden view.
     */
    private void refreshPeopleCount() {
        if (this.type == 1) {
            this.totalPeople = GroupManager.getInstance().getGroup(this.bussId).getMemberCount();
            if (this.totalPeople == 0) {
                GroupManager.getInstance().requestMembers(this.bussId, this);
                return;
            } else {
                WavingProcessDialog.hide(this);
            }
        }
        this.textShellTotalPeople.setText(getString(R.string.shell_paper_people_number, new Object[]{Integer.valueOf(this.totalPeople)}));
        WavingProcessDialog.hide(this);
    }

    @Override
    public void onMembersLoaded() {
        // If the group still reports 0 members after loading, maxPartCount is shown instead, for
        // example 100 before the config loads.
        this.totalPeople = GroupManager.getInstance().getGroup(this.bussId).getMemberCount();
        if (this.totalPeople == 0) {
            this.totalPeople = this.maxPartCount;
        }
        this.textShellTotalPeople.setText(getString(R.string.shell_paper_people_number, new Object[]{Integer.valueOf(this.totalPeople)}));
        WavingProcessDialog.hide(this);
    }

    /**
     * Bound to both count fields, so editing either one re-checks the send button.
     */
    @OnTextChanged({R.id.text_shell_count, R.id.text_shell_part_count})
    public void onPartCountChange(CharSequence s, int start, int before, int count) {
        updateSendButton();
    }

    /**
     * Returns 0 for empty or non-digit text, including a minus sign. Digit strings too large for
     * an int, such as 99999999999, give Integer.MAX_VALUE, so they still fail the maxShellCount
     * check instead of wrapping.
     */
    public int getShellCount() {
        String shellCount = this.textShellCount.getText().toString();
        int shellCnt = 0;
        if (!TextUtils.isEmpty(shellCount) && TextUtils.isDigitsOnly(shellCount)) {
            shellCnt = Integer.MAX_VALUE;
            try {
                shellCnt = Integer.valueOf(shellCount);
            } catch (NumberFormatException e) {
            }
        }
        return shellCnt;
    }

    /**
     * Single packets always count as one part. Group input is parsed like getShellCount: 0 for
     * empty or non-digit text, and Integer.MAX_VALUE when the number is too large for an int.
     */
    public int getPartCount() {
        int partCnt = 0;
        if (this.type == 0) {
            partCnt = 1;
        } else {
            String partCount = this.textShellPartCount.getText().toString();
            if (!TextUtils.isEmpty(partCount) && TextUtils.isDigitsOnly(partCount)) {
                partCnt = Integer.MAX_VALUE;
                try {
                    partCnt = Integer.valueOf(partCount);
                } catch (NumberFormatException e) {
                }
            }
        }
        return partCnt;
    }

    private void updateSendButton() {
        boolean enabled;
        int sellCount = getShellCount();
        int partCount = getPartCount();
        // Enabled only when both counts are positive; the upper limits are checked later in
        // validateInput, not here.
        if (sellCount <= 0 || partCount <= 0) {
            enabled = false;
        } else {
            enabled = true;
        }
        this.textSendConfirm.setEnabled(enabled);
    }

    /**
     * Checks run in order and only the first failure is toasted. With limits 1000 and 100, 50
     * shells and 60 parts pass the first two checks and fail the third, because the parts exceed
     * the shells.
     */
    private boolean validateInput() {
        boolean result;
        int shellCount = getShellCount();
        int partCount = getPartCount();
        if (this.maxShellCount < shellCount) {
            ToastUtils.showShort(getString(R.string.shell_paper_count_too_much, new Object[]{Integer.valueOf(this.maxShellCount)}));
            result = false;
        } else if (partCount > this.maxPartCount) {
            ToastUtils.showShort(getString(R.string.shell_paper_part_too_much, new Object[]{Integer.valueOf(this.maxPartCount)}));
            result = false;
        } else if (partCount > shellCount) {
            ToastUtils.showShort(R.string.shell_paper_count_not_enough);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @OnClick({R.id.text_send_confirm})
    public void send() {
        // The event is reported on every tap, before validation, so failed attempts are counted
        // too.
        UmengReporter.report(this, "Shell_Packet", "发送贝壳红包");
        if (validateInput()) {
            int partCount = getPartCount();
            int shellCount = getShellCount();
            String wishText = this.textWishText.getText().toString();
            // The text is cut to maxWishLen characters before the empty check; with the default
            // limit 25, a 30-character wish keeps its first 25.
            if (wishText.length() > this.maxWishLen) {
                wishText = wishText.substring(0, this.maxWishLen);
            }
            // An empty field sends the default text from the config or from the fallback resource.
            if (TextUtils.isEmpty(wishText)) {
                wishText = this.defaultWishText;
            }
            int type = this.type;
            if (this.type == 0) {
                partCount = 1;
            }
            // The progress indicator stays until one of the generate callbacks hides it.
            XCProgressHUD.show(this);
            ShellHongbaoApi.generateShellHongbao(AppServices.getAccountManager().getUserId(), type, this.bussId, partCount, shellCount, wishText, this);
        }
    }

    @Override
    public void onGenerateFailed(String errMsg) {
        XCProgressHUD.hide(this);
        ToastUtils.showShort(errMsg);
    }

    @Override
    public void onGenerateSuccess() {
        UmengReporter.report(this, "Shell_Packet", "发送贝壳红包成功");
        // Refreshes the current user's info after a successful send, before the screen closes.
        UserInfoManager.getInstance().fetchUserInfo();
        XCProgressHUD.hide(this);
        finish();
    }
}
