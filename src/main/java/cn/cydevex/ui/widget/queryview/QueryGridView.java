/*
 * Grid variant of the pull-to-refresh view, with paging and pull modes driven by a QueryController
 * built in each constructor. bindData hands the controller the loader and adapter, and refresh()
 * tears that binding down.
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.ui.DataAdapter;
import cn.cydevex.ui.Refreshable;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshGridView;

public class QueryGridView extends PullToRefreshGridView implements Refreshable {
    private QueryController controller;

    public QueryGridView(Context context) {
        super(context);
        initView(context);
    }

    public QueryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        controller = new QueryController(context, this);
        // Sets a transparent cache hint and selector, and bars descendants from focus so taps land
        // on the grid cell rather than on child widgets.
        GridView view = (GridView)this.getRefreshableView();
        view.setCacheColorHint(0);
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        view.setSelector(android.R.color.transparent);
    }

    public void bindData(PageLoader loader, DataAdapter adapter) {
        controller.attach(loader, adapter);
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
}
