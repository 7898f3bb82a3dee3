/*
 * A pull-to-refresh container whose refreshable content is a HeaderGridView, built with the
 * container's own context and XML attributes.
 */
package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

import cn.cydevex.ui.widget.list.HeaderGridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<HeaderGridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected HeaderGridView createRefreshableView(Context context, AttributeSet attrs) {
        HeaderGridView gridView = new HeaderGridView(context, attrs);
        // A fixed id lets the platform save and restore the grid's view state by id.
        gridView.setId(android.R.id.list);
        return gridView;
    }
}
