/*
 * Header-and-footer grid variant that builds a QueryController and applies the same cell styling
 * as QueryGridView. It exposes only the last-item auto-load switch and the detaching refresh().
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.cydevex.ui.Refreshable;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshGridViewWithHeaderAndFooter;

public class QueryGridViewWithHeaderAndFooter extends PullToRefreshGridViewWithHeaderAndFooter implements Refreshable {
    private QueryController controller;

    public QueryGridViewWithHeaderAndFooter(Context context) {
        super(context);
        initView(context);
    }

    public QueryGridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        controller = new QueryController(context, this);
        GridView view = (GridView)this.getRefreshableView();
        view.setCacheColorHint(0);
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        view.setSelector(android.R.color.transparent);
    }

    /**
     * Turns the automatic loadMore on last-item-visible and on data changes on or off; pull-up
     * gestures still load.
     */
    public void setLoadMoreOnLastItemVisible(boolean enabled) {
        controller.setLoadMoreEnabled(enabled);
    }

    @Override
    public void refresh() {
        if (controller != null) {
            controller.detach();
            controller = null;
        }
    }
}
