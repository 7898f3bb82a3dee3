/*
 * Adds no behaviour to PullToRefreshGridView: both constructors only pass through, so the inner
 * view is the same HeaderGridView with the list id.
 */
package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/** The pull-to-refresh grid whose HeaderGridView takes headers and footers. */
public class PullToRefreshGridViewWithHeaderAndFooter extends PullToRefreshGridView {

    public PullToRefreshGridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public PullToRefreshGridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
