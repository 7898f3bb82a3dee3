/*
 * A centered spinner that stays hidden until startLoading shows it and resetLoading hides it
 * again; the view's background comes from the ptrHeaderBackground attribute when the caller's
 * styled attributes set one.
 */
package cn.cydevex.ui.widget.pulltorefresh.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.cydevex.res.R;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;

/**
 * The loading indicator shown in a pulled header or footer: a spinner that runs while loading.
 */
public class SubmarineLoadingLayout extends FrameLayout {
    private final ProgressBar spinner;

    public SubmarineLoadingLayout(Context context, PullToRefreshBase.Mode mode,
                                  PullToRefreshBase.Orientation orientation, TypedArray attrs) {
        super(context);
        // Without the attribute, the layout keeps its default background.
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
            setBackground(attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground));
        }
        spinner = new ProgressBar(context);
        // INVISIBLE rather than GONE keeps the spinner's space, so the layout's size does not
        // change when loading starts or stops.
        spinner.setVisibility(View.INVISIBLE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void startLoading() {
        spinner.setVisibility(View.VISIBLE);
    }

    public void resetLoading() {
        spinner.setVisibility(View.INVISIBLE);
    }
}
