/*
 * Text view whose touch handling and click listener are delegated to an InteractViewHelper created
 * in each constructor; setInteractType forwards the type to it.
 */
package com.alvevel.spelling.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class InteractTextView extends AppCompatTextView {
    private InteractViewHelper helper;

    public InteractTextView(Context context) {
        super(context);

        initHelper();
    }

    public InteractTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHelper();
    }

    public InteractTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initHelper();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InteractTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The three-argument superclass call drops defStyleRes.
        super(context, attrs, defStyleAttr);

        initHelper();
    }

    public void setInteractType(int type) {
        helper.setInteractType(type);
    }

    private void initHelper() {
        helper = new InteractViewHelper(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Standard TextView handling runs only when the helper's handleTouch returns false.
        return helper.handleTouch(event) || super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stored only in the helper; View's own click listener stays unset by this call.
        helper.setOnClickListener(l);
    }
}
