/*
 * Shows a list of report reasons for one target id, lets the user pick one, and submits it. The
 * list model loads the reasons and calls back into onLoadFinished, which sizes the list and picks
 * the first reason by default. A tap in the adapter replaces that choice through onReportSelected.
 * A footer edit field supplies free text, which is required when the chosen reason has id 0.
 * Tapping the tip view submits, and a successful submit closes the screen.
 */
package com.alvevel.spelling.im.report.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.im.report.model.ReportAdapter;
import com.alvevel.spelling.im.report.model.ReportItem;
import com.alvevel.spelling.im.report.model.ReportListRequest;
import com.alvevel.spelling.im.report.model.ReportSubmitter;
import com.obvalia.route.Router;
import com.obvalia.utils.toast.ToastUtils;

public class ReportActivity extends BaseActivity
        implements PageLoader.LoadCallback, ReportAdapter.OnReportSelectedListener,
        ReportSubmitter.ReportSubmitCallback {

    private QueryListView listView;
    private TextView tipView;
    private OtherFootView footView;

    private ReportListRequest reportModel;

    private ReportItem selectedOption;
    private long bussId;
    private int listHeight;
    private int reportType;

    /**
     * The public entry always opens with report type 2, which is passed on to both the list
     * request and the submit call.
     */
    public static void start(Context context, long bussId) {
        startWithType(context, bussId, 2);
    }

    /**
     * Adds a router history entry pairing this class name with its path, then launches; the id and
     * type travel as extras that isAvailable reads back.
     */
    private static void startWithType(Context context, long bussId, int reportType) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("buss_id", bussId);
        intent.putExtra("report_type", reportType);

        Router.getInstance().addHistory(new Pair<String, String>(ReportActivity.class.getName(),
                "/im/report/msg"));

        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_report;
    }

    @Override
    protected boolean isAvailable() {
        // A missing extra leaves bussId and reportType at 0, and the method never refuses to open
        // the screen.
        bussId = getIntent().getLongExtra("buss_id", 0);
        reportType = getIntent().getIntExtra("report_type", 0);
        // reportModel exists only after this runs, and initData, initListeners and
        // onKeyboardStateChanged all use it.
        reportModel = new ReportListRequest(reportType);
        return true;
    }

    @Override
    protected void initViews() {
        listView = (QueryListView) findViewById(R.id.lvReport);
        tipView = (TextView) findViewById(R.id.tvReport);
    }

    private void ensureLoadingDialog() {
        // Sizes the list to fit its rows plus 120dp, capped at the root height minus 152dp.
        // Example with 5 reasons: 5 × 51 + 120 = 375dp; on a 640dp root the cap is 488dp, so the
        // list gets 375dp, converted to pixels.
        int validHeith = rootLayout.getHeight() - AndroidUtils.dpToPx(152.0f, this);
        int contentHeight = AndroidUtils.dpToPx(51.0f, this) * reportModel.getCount()
                + AndroidUtils.dpToPx(120.0f, this);
        int listViewHeight = Math.min(validHeith, contentHeight);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight);
        listView.setLayoutParams(lp);
        // Kept for onKeyboardStateChanged, which measures the list bottom from it.
        listHeight = listViewHeight;
    }

    @Override
    protected boolean needsKeyboardListener() {
        return true;
    }

    @Override
    protected void initData() {
        // The activity is the adapter's selection listener, and the same model backs both the list
        // and the adapter.
        ReportAdapter reportAdapter = new ReportAdapter(this, reportModel, this);
        listView.bindData(reportModel, reportAdapter);
        // All reasons come from one refresh, so paging is turned off.
        listView.disableLoadMore();
        // The footer is the free-text field that onConfigChanged reads. It is inflated against the
        // inner ListView without being attached, then added as that list's footer.
        footView = (OtherFootView) getLayoutInflater().inflate(R.layout.report_other_edit,
                (ViewGroup) listView.getRefreshableView(), false);
        ((ListView) listView.getRefreshableView()).addFooterView(footView);
        // Results arrive through onLoadFinished, which is called only for callbacks registered on
        // the model in initListeners.
        reportModel.refresh();

        // The 15dp side padding goes on the inner ListView, not on the wrapper.
        int leftandright = AndroidUtils.dpToPx(15.0f, ReportActivity.this);
        ((ListView) listView.getRefreshableView())
                .setPadding(leftandright, 0, leftandright, 0);

        // Setting FOCUS_AFTER_DESCENDANTS on both the wrapper and the inner list lets a focusable
        // child, such as the footer field, take focus ahead of the list itself.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ((ListView) listView.getRefreshableView())
                .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    protected void initListeners() {
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.onViewClicked(v);
                // Submitting is the only effect of this tap.
                onConfigChanged();
            }
        });
        reportModel.addLoadCallback(this);
    }

    @Override
    protected void onKeyboardStateChanged(boolean b, int y) {
        // The list is nudged only when the keyboard is shown and there are rows; in every other
        // case it goes back to the top.
        if (b && reportModel.getCount() > 0) {
            int listY = listHeight + AndroidUtils.dpToPx(48.0f, ReportActivity.this);
            int keyY = y - AndroidUtils.dpToPx(20.0f, ReportActivity.this);
            // diff is how far the list bottom plus 48dp lies below y. Example: with listHeight
            // 1000px and 48dp = 144px at density 3, y = 900 gives diff 244, so the list scrolls
            // 244px.
            int diff = listY - y;
            if (diff > 0) {
                ((ListView) listView.getRefreshableView()).scrollBy(0, diff);
            }
        } else {
            ((ListView) listView.getRefreshableView()).scrollTo(0, 0);
        }
    }

    @Override
    public void onReportSelected(ReportItem selected) {
        // Replaces the default first-item choice set in onLoadFinished.
        selectedOption = selected;
    }

    @Override
    public void onSuccess() {
        // A successful submit closes the screen and then shows the confirmation text.
        finish();
        ToastUtils.showShort(R.string.report_user_msg);
    }

    @Override
    public void onFailure(String errMsg) {
        ToastUtils.showShort(errMsg);
    }

    @Override
    public void onLoadFinished(boolean succeed, boolean isRefresh, String errMsg) {
        // In both branches the first reason becomes the choice, or null when the list is empty,
        // which makes a tip tap do nothing. Only success resizes the list; failure re-enables the
        // footer field.
        if (succeed) {
            ensureLoadingDialog();
            selectedOption = reportModel.getCount() > 0 ? (ReportItem) reportModel.getItem(0) : null;
        } else {
            footView.setEnabled(true);
            selectedOption = reportModel.getCount() > 0 ? (ReportItem) reportModel.getItem(0) : null;
        }
    }

    private void onConfigChanged() {
        // With nothing chosen, the tap is ignored.
        if (selectedOption != null) {
            String reason = footView.getText().toString();
            // Id 0 marks the free-text reason. Empty text stops with a toast; otherwise the text
            // also becomes the item's name.
            if (selectedOption.getId() == 0) {
                if (TextUtils.isEmpty(reason)) {
                    ToastUtils.showShort(R.string.report_user_not_empty);
                    return;
                } else {
                    selectedOption.setName(reason);
                }
            }
            // The footer text is sent as the reason for every choice, not only for id 0, and the
            // result comes back through onSuccess or onFailure.
            ReportSubmitter.submitReport(bussId, selectedOption.getId(), reason,
                    reportType, this);
        }
    }


}
