/*
 * Text view that can play a one-off shine: a small bitmap drawn over the text and swept from the
 * right edge to the left, clipped to a rounded rectangle. startShine builds the bitmap and clip
 * path when needed, then animates the bling property from the view width down to 0. onDraw draws
 * the text and, while shining, the bitmap shifted to the current position. When the animation
 * ends, or the view is detached, the shine state is cleared so that a later call builds everything
 * again.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;

public class VipAnimTextView extends AppCompatTextView {

    /**
     * Horizontal offset of the shine bitmap in pixels, written by the animator through setBling.
     */
    private float shinePosition;
    private BitmapDrawable shineDrawable;
    private Animator shineAnimator;
    private boolean shining;

    private Path clipPath;

    public VipAnimTextView(Context context) {
        super(context);
        init();
    }

    public VipAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VipAnimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // Below API 18, clipPath is not supported with hardware acceleration, so the view is drawn
        // in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Needs the view to be laid out already: the clip rectangle and the sweep's start both use
     * getWidth, so at width 0 the shine would not move.
     */
    public void startShine() {
        // Ignored while a shine is still running.
        if (null != shineAnimator) {
            return;
        }

        if (null == shineDrawable) {
            int shineWidth = AndroidUtils.dpToPx(40, getContext());
            // The height keeps an 80 by 62 aspect ratio; at 3x density, 40 dp gives 120 by 93 px.
            int shineHeight = (int) (shineWidth * 62 / 80.0f);
            Bitmap bitmap = AppServices.getImageService().loadResourceBitmapSized(R.drawable.exp_get_vip_anim, shineWidth, shineHeight);
            shineDrawable = new BitmapDrawable(bitmap);

            shineDrawable.setBounds(0, 0, shineWidth, shineHeight);

            clipPath = new Path();
            int radius = AndroidUtils.dpToPx(24, ViewUtils.getActivity(this));
            // The clip rectangle matches the view's current size, with a 24 dp radius on all four
            // corners.
            clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, Path.Direction.CCW);
        }


        // An accelerating sweep from the right edge to the left edge over 1200 ms.
        shineAnimator = ObjectAnimator.ofFloat(this, "bling", getWidth(), 0);
        shineAnimator.setDuration(1200);
        shineAnimator.setInterpolator(new AccelerateInterpolator());
        shineAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                shining = true;
                invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                shining = false;
                // Clearing the drawable here makes the next startShine reload the bitmap and
                // rebuild the clip path.
                shineDrawable = null;
                shineAnimator = null;
                invalidate();
            }
        });
        shineAnimator.start();
    }

    private void stopShine() {
        if (null != shineAnimator) {
            // end() jumps the animator to its final value and runs onAnimationEnd, which also
            // clears shineAnimator.
            shineAnimator.end();
            shining = false;
            shineDrawable = null;
        }
    }

    @Keep
    public void setBling(float position) {
        this.shinePosition = position;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopShine();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shine is drawn after the text so that it passes over it, and restore undoes the
        // translate once the bitmap is drawn.
        if (shining && shineDrawable != null) {
            try {
                canvas.clipPath(clipPath);
            } catch (UnsupportedOperationException e) {
            }
            canvas.save();
            canvas.translate(shinePosition, 0);
            shineDrawable.draw(canvas);
            canvas.restore();
        }
    }
}
