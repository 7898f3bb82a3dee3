/*
 * Shows a shell paper message in a chat row and opens it on click. bindContent reads the paper id
 * from the message's content JSON, looks up the ShellPaper through ShellPaperManager, and from its
 * status and grabbed flag picks the description text and background image. A click shows a
 * progress HUD and asks ShellHongbaoApi to check the paper with this controller as callback.
 * onCheckSuccess then opens the detail screen or a receivable or not receivable dialog,
 * onCheckFailed shows the error, and both hide the HUD.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter;
import com.alvevel.spelling.im.message.chat.ChatMessageList;
import com.alvevel.spelling.im.shellpager.ShellHongbaoApi;
import com.alvevel.spelling.im.shellpager.ShellPaperManager;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.im.shellpager.model.ShellPaperWish;
import com.alvevel.spelling.im.shellpager.ui.ShellPaperDetailActivity;
import com.alvevel.spelling.im.shellpager.ui.ShellPaperNotReceivableDlg;
import com.alvevel.spelling.im.shellpager.ui.ShellPaperReceivableDlg;
import com.obvalia.image.UserInfo;
import com.obvalia.utils.toast.ToastUtils;

import org.json.JSONObject;

public class ShellpagerMessageItemController extends MessageItemController implements ShellHongbaoApi.CheckCallback {

    @BindView(R.id.img_shell_pager)
    ImageView imgShellPager;

    @BindView(R.id.tv_shell_pager_title)
    TextView tvShellPagerTitle;

    @BindView(R.id.tv_shell_pager_desc)
    TextView tvShellPagerDesc;

    @BindView(R.id.tv_shell_pager_foot_title)
    TextView tvShellPagerFootTitle;

    @BindView(R.id.vg_shell_paper)
    View vgShellPaper;

    ShellpagerMessageItemController(Context context, ChatMessageAdapter.ChatScene scene,
                                    View itemView, ChatMessageList.ChatItem chatItem) {
        super(context, scene, itemView, chatItem);

        // Relies on the bound views being set once super returns. For sent messages the box width
        // becomes the smaller screen side minus 115dp: with a 1080 px side at 3x density, 1080 -
        // 345 = 735 px.
        if (chatItem.message.isSent()) {
            vgShellPaper.getLayoutParams().width = AndroidUtils.getMinScreenSize(context) - AndroidUtils.dpToPx(115.0f, context);
        }
    }


    @Override
    protected void bindContent() {
        vgShellPaper.setVisibility(View.VISIBLE);
        JSONObject contentJson = message.getContentJson();
        final ShellPaperWish wish = new ShellPaperWish();
        wish.parse(contentJson);
        final ShellPaper shellPaper = ShellPaperManager.getInstance().getShellPaper(wish.getHbid());

        String desc = "";
        // Status 0 picks between the not-received and received strings by hasGrabbed; 1 and 2 each
        // map to one string; any other value leaves the description empty.
        switch (shellPaper.getStatus()) {
            case 0:
                desc = !shellPaper.hasGrabbed() ? context.getString(R.string.shell_paper_not_receive) : context.getString(R.string.shell_paper_received);
                break;
            case 1:
                desc = context.getString(R.string.shell_paper_finished);
                break;
            case 2:
                desc = context.getString(R.string.shell_paper_expired);
                break;
            default:
                break;
        }

        int newShellPaperResId;
        // The clicked background is used once the paper is grabbed or its status is not 0, so only
        // an ungrabbed status-0 paper looks unopened; the side follows isSent.
        if (shellPaper.hasGrabbed() || shellPaper.getStatus() != 0) {
            newShellPaperResId = message.isSent() ? R.drawable.bg_right_shell_paper_clicked : R.drawable.bg_left_shell_pager_clicked;

        } else {
            newShellPaperResId = message.isSent() ? R.drawable.bg_right_shell_paper_not_click : R.drawable.bg_left_shell_paper_not_click;
        }
        AppServices.getImageService().displayResource(newShellPaperResId, imgShellPager);

        tvShellPagerTitle.setText(wish.getWishText());
        tvShellPagerDesc.setText(desc);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.track(v);
                Activity activity = ViewUtils.getActivity(itemView);
                if (null != activity) {
                    XCProgressHUD.show(activity);
                }
                // The paper captured at bind time is used only for its id; the check result
                // arrives through onCheckSuccess or onCheckFailed.
                ShellHongbaoApi.checkShellHongbao(shellPaper.getId(), ShellpagerMessageItemController.this);
            }
        });
    }

    @Override
    public void onCheckSuccess(ShellPaper shellPaper, ShellPaperVip shellPaperVip, UserInfo userInfo, String wish) {
        Activity activity = ViewUtils.getActivity(itemView);
        // Decides from the freshly checked paper, not the bound one. The detail screen opens if it
        // was grabbed or it is a single paper whose uid is the current user's; otherwise status 0
        // gets the receivable dialog and any other status the not receivable one.
        if (shellPaper.hasGrabbed() || (shellPaper.isSingle() && shellPaper.getUid() == AppServices.getAccountManager().getUserId())) {
            ShellPaperDetailActivity.start(activity, userInfo, shellPaperVip, shellPaper, false);
        } else {
            if (shellPaper.getStatus() == 0) {
                ShellPaperReceivableDlg.start(activity, shellPaper, userInfo, shellPaperVip, wish);
            } else {
                ShellPaperNotReceivableDlg.start(activity, shellPaper, userInfo, shellPaperVip, wish);
            }
        }
        if (null != activity) {
            XCProgressHUD.hide(activity);
        }
    }

    @Override
    public void onCheckFailed(String err) {
        Activity activity = ViewUtils.getActivity(itemView);
        if (null != activity) {
            XCProgressHUD.hide(activity);
        }
        ToastUtils.showShort(err);
    }
}
