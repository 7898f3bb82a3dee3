/*
 * Achievement popup implemented as an overlay view added to the activity's root container instead
 * of a Dialog. show inflates the layout, stores the title and image URL, sets the listener, calls
 * getView to bind children, click handlers and the image load, and finally attaches the view. The
 * OK and close buttons both remove the view from its parent; only OK notifies ConfirmListener. The
 * nested BoxOpenedAlert is a separate overlay that binds an HTML message and a routing button, and
 * that dismisses on any touch it receives.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageService;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.RichTextHelper;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.LoadingIndicator;
import com.obvalia.route.Router;

/**
 * 成就弹窗
 */
public class AchieveGetAlert extends RelativeLayout {

    private String title;
    private String imageUrl;


    private TextView titleView;
    private ImageView pieceImage;
    private Button okButton;
    private ImageView closeButton;
    private ConfirmListener confirmListener;
    private LoadingIndicator loadingIndicator;

    /**
     * Returns null when the activity is dead or has no root container, so callers must null-check.
     * The cast requires the layout's root element to be this class.
     */
    public static AchieveGetAlert show(Activity activity, String title, String url, ConfirmListener listener) {
        AchieveGetAlert view = null;
        if (!BaseActivity.isActivityDead(activity)) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            ViewGroup viewGroup = ViewUtils.getRootContainer(activity);
            if (viewGroup != null) {
                // attachToRoot is false so setup finishes before addView, while viewGroup still
                // supplies the layout params.
                view = (AchieveGetAlert) inflater.inflate(R.layout.achieve_get_dlg, viewGroup, false);
                view.setContent(title, url);
                view.setOnConfirmListener(listener);
                // Must follow setContent, because loadImage reads imageUrl and title.
                view.getView();
                viewGroup.addView(view);
            }
        }
        return view;
    }

    public void setOnConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public AchieveGetAlert(@NonNull Context context) {
        super(context);
    }

    public AchieveGetAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AchieveGetAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContent(String title, String imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    /**
     * Runs from show rather than from inflation. Every id looked up here must exist in the layout,
     * or bindClickListeners and loadImage dereference null.
     */
    protected void getView() {
        super.onFinishInflate();
        pieceImage = findViewById(R.id.ivPiece);
        titleView = findViewById(R.id.tv_title);
        okButton = findViewById(R.id.btnOk);
        closeButton = findViewById(R.id.ivClose);
        loadingIndicator = findViewById(R.id.ivLoading);

        bindClickListeners();
        loadImage();
    }

    private void bindClickListeners() {
        // Dismisses before notifying the listener; a null listener just closes the popup.
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.track(view);
                dismiss();
                if (null != confirmListener) {
                    confirmListener.onConfirm();
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.track(view);
                dismiss();
            }
        });
    }

    /**
     * loadingIndicator is hidden whether the load succeeds or fails, since the success flag is not
     * checked. The title is rendered as HTML.
     */
    private void loadImage() {
        AppServices.getImageService().displayImageWithPlaceholder(imageUrl, pieceImage, AndroidUtils.dpToPx(20f, getContext()), new ImageService.LoadCallback() {
            @Override
            public void onLoadComplete(boolean b, Bitmap bitmap, String errorString) {
                loadingIndicator.hide();
            }
        });
        RichTextHelper.setHtmlText(titleView, title);
    }

    /**
     * Does nothing once the view is detached, so repeated calls have no effect.
     */
    public void dismiss() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        if (null != viewGroup) {
            viewGroup.removeView(this);
        }
    }

    public static class BoxOpenedAlert extends FrameLayout {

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

        public void setContent(String message, String actionUrl) {
            this.message = message;
            this.actionUrl = actionUrl;
        }


        /**
         * Every touch that reaches this view dismisses it on the first event, and returning true
         * stops the touch from reaching views underneath.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            dismiss();
            return true;
        }


        /**
         * Must follow setContent. The button label is replaced only when actionUrl is null or
         * empty; otherwise the layout's own text stays.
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
                    dismiss();

                    Activity activity = ViewUtils.getActivity(BoxOpenedAlert.this);
                    // Navigation needs both a resolvable activity and a non-empty URL; otherwise
                    // the click only closes the overlay.
                    if (null != activity && !TextUtils.isEmpty(actionUrl)) {
                        Router.getInstance().open(activity, actionUrl);
                    }
                }
            });

            TextView textView = findViewById(R.id.tvMsg);
            RichTextHelper.setHtmlText(textView, message);
        }

        private void dismiss() {
            ViewGroup viewGroup = (ViewGroup) getParent();
            if (null != viewGroup) {
                viewGroup.removeView(this);
            }
        }
    }

    /**
     * Called only from the OK button, after the popup is removed.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
