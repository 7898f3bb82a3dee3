/*
 * Connects a NavigatorBarV2 to its inflated children: the constructor looks up each required view,
 * writes it into the bar's fields, and gives the three right-hand views debouncing click listeners
 * that call the bar's onClick. unbind undoes both steps and can run only once.
 */
package com.alvevel.spelling.ui.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class NavigatorBarV2_ViewBinding implements Unbinder {
    private NavigatorBarV2 target;

    /**
     * Held apart from the bar's fields so unbind can still clear these listeners after those
     * fields are nulled.
     */
    private View textRightView;
    private View imageRightOneView;
    private View imageRightTwoView;

    @UiThread
    public NavigatorBarV2_ViewBinding(NavigatorBarV2 target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type, so
        // the layout must contain each of these ids.
        target.imgBack = Utils.findRequiredViewAsType(source, R.id.nav_img_back, "field 'imgBack'", ImageView.class);
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.nav_text_title, "field 'textTitle'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.nav_text_right, "field 'textRigt' and method 'onClick'");
        target.textRigt = Utils.castView(view, R.id.nav_text_right, "field 'textRigt'", TextView.class);
        textRightView = view;
        // The debouncing listener drops rapid repeat clicks before forwarding to onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.nav_img_right_one, "field 'imgRightOne' and method 'onClick'");
        target.imgRightOne = Utils.castView(view, R.id.nav_img_right_one, "field 'imgRightOne'", ImageView.class);
        imageRightOneView= view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.nav_img_right_two, "field 'imgRightTwo' and method 'onClick'");
        target.imgRightTwo = Utils.castView(view, R.id.nav_img_right_two, "field 'imgRightTwo'", ImageView.class);
        imageRightTwoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        NavigatorBarV2 target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.imgBack = null;
        target.textTitle = null;
        target.textRigt = null;
        target.imgRightOne = null;
        target.imgRightTwo = null;

        // These listeners hold the bar, so removing them drops that reference from the views.
        textRightView.setOnClickListener(null);
        textRightView = null;
        imageRightOneView.setOnClickListener(null);
        imageRightOneView = null;
        imageRightTwoView.setOnClickListener(null);
        imageRightTwoView = null;
    }
}
