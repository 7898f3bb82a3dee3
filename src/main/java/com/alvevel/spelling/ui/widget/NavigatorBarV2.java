/*
 * Fixed-height title bar with a back button, title, right text and two right images, built from a
 * layout and bound with ButterKnife. Construction inflates the layout into this view, binds fields
 * and click handlers, applies XML attributes, then sets 4 dp left and 16 dp right padding. Clicks
 * on the three right-hand views reach onClick, which reads the listener stored for that view id at
 * click time, so listeners may be set at any point after construction.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;

public class NavigatorBarV2 extends ConstraintLayout {

    @BindView(R.id.nav_img_back)
    ImageView imgBack;
    @BindView(R.id.nav_text_title)
    public TextView textTitle;
    @BindView(R.id.nav_text_right)
    TextView textRigt;
    @BindView(R.id.nav_img_right_one)
    ImageView imgRightOne;
    @BindView(R.id.nav_img_right_two)
    ImageView imgRightTwo;

    /**
     * Read by onClick at click time; null means that click does nothing.
     */
    private OnClickListener rightTextListener;
    private OnClickListener rightImageListener;
    private OnClickListener rightImageTwoListener;

    public NavigatorBarV2(Context context) {
        super(context);
        init(context, null);
    }

    public NavigatorBarV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NavigatorBarV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.navigator_bar_view, this, true);
        // Binding comes before applyAttributes because every setter it calls writes to the bound
        // views.
        ButterKnife.bind(this, this);
        if (null != attrs) {
            applyAttributes(context, attrs);
        }
        int padding = AndroidUtils.dpToPx(16.0f, getContext());
        // Runs after attributes, so it replaces any padding given in XML.
        setPadding(AndroidUtils.dpToPx(4.0f, getContext()), 0, padding, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly 50 dp whatever the parent offers; the width spec passes
        // through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtils.dpToPx(50.0f, getContext()), MeasureSpec.EXACTLY));
    }

    /**
     * Every setter runs whether or not its attribute is present: a missing title or right text
     * (null) or image id (0) hides that view, while the back button defaults to visible.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigatorBarV2);
        setBackVisible(a.getBoolean(0, true));
        setTitle(a.getString(1));
        setRightText(a.getString(4));
        setRightImageResource(a.getResourceId(2, 0));
        setRightImageResourceTwo(a.getResourceId(3, 0));
        a.recycle();
    }

    public void setBackVisible(boolean visible) {
        if (visible) {
            imgBack.setVisibility(VISIBLE);
            // Each call with true loads the bitmap through the image service again and installs a
            // new click handler.
            imgBack.setImageBitmap(AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.nav_back_blue));
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackClick(v);

                    // Nothing happens unless the context is itself a BaseActivity; then the
                    // keyboard is hidden and onBackPressed runs only if the activity is not dead.
                    if (getContext() instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity) getContext();
                        AndroidUtils.hideSoftKeyboard(activity);
                        if (!BaseActivity.isActivityDead(activity)) {
                            activity.onBackPressed();
                        }
                    }
                }
            });
        } else {
            imgBack.setVisibility(GONE);
        }
    }

    public void setTitle(String title){
        if (!TextUtils.isEmpty(title)) {
            textTitle.setVisibility(VISIBLE);
            textTitle.setText(title);
        } else {
            textTitle.setVisibility(GONE);
        }
    }

    public void setRightText(String rightText) {
        if (!TextUtils.isEmpty(rightText)) {
            textRigt.setVisibility(VISIBLE);
            textRigt.setText(rightText);
        } else {
            textRigt.setVisibility(GONE);
        }
    }

    /**
     * A non-zero id loads the bitmap through the image service and shows the image; 0 hides it
     * with GONE. setRightImageResourceTwo follows the same rule.
     */
    public void setRightImageResource(int res) {
        if (res != 0) {
            imgRightOne.setImageBitmap(AppServices.getImageService().loadResourceBitmap(getContext(), res));
            imgRightOne.setVisibility(VISIBLE);
        } else {
            imgRightOne.setVisibility(GONE);
        }
    }

    public void setRightImageResourceTwo(int res) {
        if (res != 0) {
            imgRightTwo.setImageBitmap(AppServices.getImageService().loadResourceBitmap(getContext(), res));
            imgRightTwo.setVisibility(VISIBLE);
        } else {
            imgRightTwo.setVisibility(GONE);
        }
    }

    public void setRightTextColor(int color) {
        textRigt.setTextColor(color);
    }

    public void setOnRightTextClickListener(OnClickListener rightTextListener) {
        this.rightTextListener = rightTextListener;
    }

    public void setOnRightImageClickListener(OnClickListener rightImageListener) {
        this.rightImageListener = rightImageListener;
    }

    public void setOnRightImageTwoClickListener(OnClickListener rightImageTwoListener) {
        this.rightImageTwoListener = rightImageTwoListener;
    }

    /**
     * Reached through the bound click listeners for the three right-hand ids; any other id leaves
     * listener null and nothing runs.
     */
    @OnClick({R.id.nav_text_right, R.id.nav_img_right_one, R.id.nav_img_right_two})
    public void onClick(View v) {
        OnClickListener listener = null;
        switch (v.getId()) {
            case R.id.nav_text_right:
                listener = rightTextListener;
                break;
            case R.id.nav_img_right_one:
                listener = rightImageListener;
                break;
            case R.id.nav_img_right_two:
                listener = rightImageTwoListener;
                break;
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
