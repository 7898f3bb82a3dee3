/*
 * Behaves exactly like AppCompatEditText; each of its three constructors passes its arguments to
 * the matching superclass constructor, so it can be built in code or inflated from layout XML.
 */
package com.alvevel.spelling.im.report.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class OtherFootView extends AppCompatEditText {
    public OtherFootView(Context context) {
        super(context);
    }

    public OtherFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherFootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
