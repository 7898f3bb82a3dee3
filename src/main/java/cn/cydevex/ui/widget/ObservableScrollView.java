/*
 * Forwards each onScrollChanged call to one optional listener, after the ScrollView's own
 * handling. Setting a new listener replaces the old one, and null stops the reports.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position to a listener.
 */
public class ObservableScrollView extends ScrollView {
    public interface ScrollViewListener {
        void onScroll(int scrollViewX, int scrollViewY, int oldX, int oldY);
    }

    private ScrollViewListener listener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The arguments are passed unchanged, in the order new x, new y, old x, old y.
        if (null != listener) {
            listener.onScroll(l, t, oldl, oldt);
        }
    }
}
