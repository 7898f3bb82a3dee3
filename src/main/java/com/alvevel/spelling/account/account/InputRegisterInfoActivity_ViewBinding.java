/*
 * Wires six views of InputRegisterInfoActivity to its onClick: male, female, birthday, confirm,
 * avatar and container. Each lookup is required, and each click passes through a debouncing
 * listener to target.onClick. No fields on the activity are assigned here, because the activity
 * finds its own views in initViews. Each view is kept in a field of this class only so unbind can
 * remove its listener.
 */
package com.alvevel.spelling.account.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class InputRegisterInfoActivity_ViewBinding implements Unbinder {
    private InputRegisterInfoActivity target;

    private View maleView;

    private View femaleView;

    private View birthdayView;

    private View confirmView;

    private View avatarView;

    private View containerView;

    @UiThread
    public InputRegisterInfoActivity_ViewBinding(InputRegisterInfoActivity target, View source) {
        this.target = target;
        // Each view is fetched, stored and given a listener in turn. The description string names
        // the onClick method in the error raised when the view is missing.
        View view = Utils.findRequiredView(source, R.id.tvMale, "method 'onClick'");
        this.maleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvFemale, "method 'onClick'");
        this.femaleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.etBirthday, "method 'onClick'");
        this.birthdayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.text_confirm, "method 'onClick'");
        this.confirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ivSelectAvatar, "method 'onClick'");
        this.avatarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.vgContainer, "method 'onClick'");
        this.containerView = view;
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
        // A second call finds target already null and throws, so unbind may run at most once.
        if (this.target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // Each listener is removed before its reference is dropped, so the views no longer call
        // back into the activity.
        this.maleView.setOnClickListener(null);
        this.maleView = null;
        this.femaleView.setOnClickListener(null);
        this.femaleView = null;
        this.birthdayView.setOnClickListener(null);
        this.birthdayView = null;
        this.confirmView.setOnClickListener(null);
        this.confirmView = null;
        this.avatarView.setOnClickListener(null);
        this.avatarView = null;
        this.containerView.setOnClickListener(null);
        this.containerView = null;
    }
}
