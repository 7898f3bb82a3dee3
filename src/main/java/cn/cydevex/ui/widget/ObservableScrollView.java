package cn.cydevex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling other views may follow through ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
