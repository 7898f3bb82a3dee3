/*
 * An overlay sheet that closes by removing itself from its parent. A press outside the view with
 * id vgActionContainer reports Integer.MAX_VALUE to the listener, and a click on any view that
 * uses this sheet as its click listener reports that view's tag. Every touch event that reaches
 * the sheet is consumed.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;

import com.alvevel.spelling.R;

public class SelectSheet extends FrameLayout implements View.OnClickListener {

    private OnSelectListener listener;
    private ViewGroup actionContainer;

    public SelectSheet(@NonNull Context context) {
        super(context);
    }

    public SelectSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SelectSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    private void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSelectListener {
        void onSelect(int which);
    }

    @Override
    protected void onFinishInflate() {
        // The container must exist in the inflated layout, since onTouchEvent reads its bounds on
        // every press.
        actionContainer = (ViewGroup) findViewById(R.id.vgActionContainer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                Rect rect = new Rect();
                // The raw touch point is tested against the container's global visible rect, so
                // presses inside the container's area keep the sheet open.
                actionContainer.getGlobalVisibleRect(rect);
                if (!rect.contains(x, y)) {
                    if (listener != null) {
                        listener.onSelect(Integer.MAX_VALUE);
                    }
                    dismiss();
                }
        }
        return true;
    }

    @AutoClick
    @Override
    public void onClick(View view) {
        ClickTracker.trackClick(view);
        dismiss();
        // The tag must be a non-null Integer; the sheet is removed before the listener hears the
        // choice.
        int tag = (int) view.getTag();
        if (listener != null) {
            listener.onSelect(tag);
        }
    }
}
