/*
 * Shows the grab details of one shell packet passed in the Intent. isAvailable reads the packet, a
 * UserInfo and a ShellPaperVip from the extras and starts refreshing a ShellPaperDetail for the
 * packet id. initData binds that request to the list with an adapter and adds a header bound to
 * the passed packet. When the current user sent the packet and grabCn is below partCn, it also
 * adds a footer. After a successful load, onLoadFinished rebinds the header's follow state from
 * the loaded packet and sets the footer text for group packets.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.util.TypedValue;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.queryview.QueryListView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.im.shellpager.model.ShellPaperDetail;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.obvalia.image.UserInfo;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;

public class ShellPaperDetailActivity extends BaseActivity implements PageLoader.LoadCallback {
    private ShellPaperDetail detail;
    private ShellPaperDetailHead detailHead;
    private TextView footerView;
    private UserInfo fromOpen;
    @BindView(R.id.list)
    QueryListView queryList;
    private ShellPaper shellPaper;
    /**
     * Read from the extra named avator_url; its isVip result is passed to the header in initData.
     */
    private ShellPaperVip avatar;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_shell_pager_detail;
    }

    /**
     * Every argument goes into an extra read back in isAvailable, with key names that differ from
     * the argument names: the packet travels under hbid and the VIP record under avator_url.
     */
    public static void start(Activity activity, UserInfo fromOpen, ShellPaperVip avator, ShellPaper shellPaper, boolean validateExpiry) {
        Intent intent = new Intent(activity, ShellPaperDetailActivity.class);
        intent.putExtra("hbid", shellPaper);
        intent.putExtra("from_open", fromOpen);
        intent.putExtra("avator_url", avator);
        intent.putExtra("check_exp", validateExpiry);
        Router.getInstance().addHistory(new Pair<String, String>(ShellPaperDetailActivity.class.getName(), "/im/shellpaper/detail"));
        activity.startActivity(intent);
    }

    @Override
    protected boolean isAvailable() {
        UmengReporter.report(this, "Shell_Packet", "领取详情页面进入");
        boolean available = true;
        this.fromOpen = (UserInfo) getIntent().getSerializableExtra("from_open");
        this.avatar = (ShellPaperVip) getIntent().getSerializableExtra("avator_url");
        this.shellPaper = (ShellPaper) getIntent().getSerializableExtra("hbid");
        // Requires the hbid extra, since the request id comes from the passed packet.
        this.detail = new ShellPaperDetail(this.shellPaper.getId());
        this.detail.refresh();
        if (getIntent().getBooleanExtra("check_exp", false)) {
        }
        return available;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // Load more is turned off, so the list shows only what one request returns.
        this.queryList.bindData(this.detail, new ShellpaperDetailAdapter(this, this.detail));
        this.queryList.disableLoadMore();
        // The header is inflated with the list as parent for its layout params but not attached,
        // then added as a list header.
        this.detailHead = (ShellPaperDetailHead) LayoutInflater.from(this).inflate(R.layout.shell_paper_detail_head, (ViewGroup) this.queryList.getRefreshableView(), false);
        ((ListView) this.queryList.getRefreshableView()).addHeaderView(this.detailHead);
        addFooterIfNeeded();
        // The header is first bound from the Intent's packet and VIP record, so it has content
        // before the request finishes; the avator_url extra must be present.
        this.detailHead.bindShell(this.shellPaper, this.avatar.isVip(), this.fromOpen);
    }

    private void addFooterIfNeeded() {
        // A packet with partCn 10 and grabCn 7 sent by the signed-in user gets a footer; a fully
        // grabbed packet, or one from another user, does not. The footer text is set later, in
        // onLoadFinished.
        if (this.shellPaper.getGrabCn() < this.shellPaper.getPartCn() && this.shellPaper.getUid() == AppServices.getAccountManager().getUserId()) {
            this.footerView = new TextView(this);
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.footerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            this.footerView.setTextColor(ContextCompat.getColor(this, R.color.text_color_99));
            int padding = AndroidUtils.dpToPx(12.0f, this);
            this.footerView.setPadding(0, padding, 0, padding);
            this.footerView.setGravity(Gravity.CENTER);
            ((ListView) this.queryList.getRefreshableView()).addFooterView(this.footerView);
        }
    }

    @Override
    protected void initListeners() {
        // Registers for load results; onLoadFinished acts only on successful loads.
        this.detail.addLoadCallback(this);
    }

    @Override
    public void onLoadFinished(boolean loaded, boolean hasMoreData, String errMsg) {
        // A failed load leaves the header and footer as initData set them.
        if (loaded) {
            ShellPaper shellPaper = this.detail.getInfo();
            ShellPaperVip info = this.detail.getVipInfo(shellPaper.getUid());
            boolean isVip = info.isVip();
            // The follow state comes from the freshly loaded packet, not from the one passed in
            // the Intent.
            this.detailHead.bindFollow(shellPaper, this.detail.isFollow());
            // The footer text depends on the passed packet's type, so for a single packet an added
            // footer stays empty.
            if (!this.shellPaper.isSingle() && this.footerView != null) {
                this.footerView.setText(this.detail.getBackTips());
            }
        }
    }
}
