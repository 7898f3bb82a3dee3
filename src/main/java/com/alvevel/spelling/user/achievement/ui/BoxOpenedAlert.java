/*
 * Overlay with an HTML message and one button. setContent must come before getView, which reads
 * both fields to label and bind the button. The button dismisses the overlay and, when actionUrl
 * is non-empty, opens it through Router. Any touch that reaches the overlay itself also dismisses
 * it.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.RichTextHelper;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.obvalia.route.Router;

/**
 * 开宝箱弹窗
 */
public class BoxOpenedAlert extends FrameLayout {

    private String message;
    private String actionUrl;

    public BoxOpenedAlert(@NonNull Context context) {
        super(context);
    }

    public BoxOpenedAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxOpenedAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The annotation marks this constructor as API 21+, the level where the four-argument
     * FrameLayout constructor exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BoxOpenedAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setContent(String message, String actionUrl) {
        this.message = message;
        this.actionUrl = actionUrl;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }


    /**
     * Example: with actionUrl null or "", the button shows confirm_i_know; with a URL it keeps the
     * layout's label and routes on click.
     */
    protected void getView() {
        Button button = findViewById(R.id.btnOk);

        if (TextUtils.isEmpty(actionUrl)) {
            button.setText(R.string.confirm_i_know);
        }

        button.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.track(view);
                // The overlay is removed before routing, so it is gone even when no navigation
                // happens.
                dismiss();

                Activity activity = ViewUtils.getActivity(BoxOpenedAlert.this);
                if (null != activity && !TextUtils.isEmpty(actionUrl)) {
                    Router.getInstance().open(activity, actionUrl);
                }
            }
        });

        TextView textView = findViewById(R.id.tvMsg);
        RichTextHelper.setHtmlText(textView, message);
    }

    /**
     * Has no effect when the view is already detached.
     */
    private void dismiss() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        if (null != viewGroup) {
            viewGroup.removeView(this);
        }
    }

}
