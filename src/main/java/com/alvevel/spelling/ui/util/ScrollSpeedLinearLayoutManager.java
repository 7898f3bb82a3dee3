/*
 * Adds no behaviour to LinearLayoutManager; only the Context constructor is exposed.
 */
package com.alvevel.spelling.ui.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class ScrollSpeedLinearLayoutManager extends LinearLayoutManager {

    public ScrollSpeedLinearLayoutManager(Context context) {
        super(context);
    }

}
