/*
 * List variant of the pull-to-refresh view, driven by a QueryController like the grid views. It
 * also removes row dividers, offers a jump-to-top refresh and forwards scroll changes to one
 * optional listener.
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.ui.DataAdapter;
import cn.cydevex.ui.Refreshable;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshListView;

public class QueryListView extends PullToRefreshListView implements Refreshable {
    private QueryController controller;
    private OnScrollChangedListener scrollListener;

    /**
     * Receives the same current and previous horizontal and vertical scroll offsets that
     * onScrollChanged gets.
     */
    public interface OnScrollChangedListener {
        public void onScrolled(int l, int t, int oldl, int oldt);
    }

    public QueryListView(Context context) {
        super(context);
        initView(context);
    }

    public QueryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        controller = new QueryController(context, this);
        ListView view = (ListView)this.getRefreshableView();
        view.setCacheColorHint(0);
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        view.setSelector(android.R.color.transparent);
        // A null divider draws no line between rows.
        view.setDivider(null);
    }

    public void bindData(PageLoader loader, DataAdapter adapter) {
        controller.attach(loader, adapter);
    }

    public void scrollToTopAndRefresh() {
        // Jumps to row 0 without animation, then puts the pull view into its refreshing state
        // through the controller.
        ListView view = (ListView)this.getRefreshableView();
        view.setSelection(0);
        controller.refresh();
    }

    public void setLoadMoreOnLastItemVisible(boolean enabled) {
        controller.setLoadMoreEnabled(enabled);
    }

    public void disableLoadMore() {
        controller.disableLoadMore();
    }

    @Override
    public void refresh() {
        if (controller != null) {
            controller.detach();
            controller = null;
        }
    }

    /**
     * Holds only one listener; a new call replaces the previous one, and null stops forwarding.
     */
    public void setScrollChangeListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the scroll first, then the listener gets the same four offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }
}
