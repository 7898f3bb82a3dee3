/*
 * ListView that also holds a position value, tracePosition, which callers can set through
 * setTracePosition or write directly; measuring is left unchanged.
 */
package com.alvevel.spelling.productaudioplay.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TraceListView extends ListView {
    /**
     * Public, so it can be set without the setter; both write the same value.
     */
    public int tracePosition;

    public TraceListView(Context context) {
        super(context);
    }

    public TraceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TraceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTracePosition(int position) {
        this.tracePosition = position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
