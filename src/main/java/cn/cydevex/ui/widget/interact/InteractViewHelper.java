/*
 * Gives a view press feedback and delays its click until the feedback animation ends. A
 * TouchGestureDetector turns touch events into down, up and cancel calls. Down starts a shrink or
 * a dim; up plays a bounce or a fade-back and fires the click listener from the animation's end
 * callback; cancel only restores size or opacity. Every effect runs through the single animator
 * field, and each new effect cancels the running one first. scale and alpha hold the values last
 * applied to the view, so each animation starts from what is currently shown.
 */
package cn.cydevex.ui.widget.interact;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import cn.cydevex.media.ActivityUtils;
import cn.cydevex.ui.ViewUtils;

import com.obvalia.utils.Logger;

/**
 * 让View具备按压交互：按下时缩小或变暗，抬起时回弹或恢复后触发点击
 */
public class InteractViewHelper implements TouchGestureDetector.TouchListener {

    /**
     * Dim is the default type; any value other than INTERACT_TYPE_BOUNCE behaves as dim.
     */
    public static final int INTERACT_TYPE_DIM = 1;
    public static final int INTERACT_TYPE_BOUNCE = 2;

    private final View targetView;
    private View.OnClickListener clickListener;
    private final TouchGestureDetector gestureDetector;

    /**
     * The values last applied to the target view. Each new animation starts from them, so an
     * interrupted effect continues without a jump.
     */
    private float scale = 1.0f;
    private float alpha = 1.0f;
    private ObjectAnimator animator;
    private int interactType = INTERACT_TYPE_DIM;

    /**
     * ALPHA calls the private setAlpha directly, so the alpha animations do not depend on looking
     * up a setter by name.
     */
    private static final Property<InteractViewHelper, Float> ALPHA =
            new Property<InteractViewHelper, Float>(Float.class, "alpha") {
                @Override
                public Float get(InteractViewHelper helper) {
                    return helper.alpha;
                }

                @Override
                public void set(InteractViewHelper helper, Float value) {
                    helper.setAlpha(value);
                }
            };

    public void setInteractType(int interactType) {
        this.interactType = interactType;
    }

    private boolean disabled = false;

    /**
     * true: 缩放值取平方根，幅度更柔和 false: 使用原始缩放值
     */
    private boolean softScale = false;

    public InteractViewHelper(View view) {
        this.targetView = view;
        // The detector is created once and keeps its state from one gesture to the next.
        gestureDetector = new TouchGestureDetector(view.getContext(), this);
    }

    /**
     * @param event
     * @return 未设置点击监听时返回false
     */
    public boolean handleTouch(MotionEvent event) {
        // Without a click listener the helper takes no touches and shows no feedback, so the host
        // view falls back to its own handling.
        if (clickListener == null) {
            return false;
        }

        // Once a listener is set, every event is claimed, because the detector always returns
        // true.
        return gestureDetector.dispatchTouch(event);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * 放大弹性
     */
    private void animateBounce() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        // Plays from the current scale through 1.2, 0.8, 1.1 and 0.9 and settles at 1 over 500 ms.
        // With softScale each step is its square root, for example 1.2 becomes about 1.095 and 0.8
        // about 0.894.
        if (softScale) {
            animator = ObjectAnimator.ofFloat(
                    this, "scale", new float[]{scale,
                            (float) Math.sqrt(1.2f), (float) Math.sqrt(0.8f),
                            (float) Math.sqrt(1.1f), (float) Math.sqrt(0.9f), 1f});
        } else {
            animator = ObjectAnimator.ofFloat(
                    this, "scale", new float[]{scale,
                            1.2f, 0.8f, 1.1f, 0.9f, 1f});
        }
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The end callback also runs when this animator is cancelled by the next effect, so the
        // click is delivered in that case as well.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                notifyClick();
            }
        });
        animator.start();
    }

    /**
     * 缩小
     */
    private void animatePress() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        // Shrinks to 0.8 over 200 ms, with no end callback.
        animator = ObjectAnimator.ofFloat(this, "scale", new float[]{scale, 0.8f});
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * 恢复大小
     */
    private void animateRelease() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
        // Restores the scale to 1 without a click.
        animator = ObjectAnimator.ofFloat(this, "scale", new float[]{scale, 1f});
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * 变暗
     */
    private void dimView() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // The dim is applied at once, not animated. The animator field keeps the cancelled
        // animator.
        setAlpha(0.4f);
    }

    private void fadeOutAndClick() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;

        // Fades from the current alpha (0.4 after a dim) back to 1 in 100 ms, then clicks.
        animator = ObjectAnimator.ofFloat(this, ALPHA, new float[]{alpha, 1f});
        animator.setDuration(100);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyClick();
            }
        });
        animator.start();
    }

    /**
     * 恢复透明度
     */
    private void fadeIn() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;

        // The same fade back to 1, over 200 ms and with no click.
        animator = ObjectAnimator.ofFloat(this, ALPHA, new float[]{alpha, 1f});
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Public and kept so ObjectAnimator can find it by the name "scale" at runtime; both axes get
     * the same value.
     */
    @Keep
    public void setScale(float s) {
        scale = s;
        targetView.setScaleX(s);
        targetView.setScaleY(s);
        ViewCompat.postInvalidateOnAnimation(targetView);
    }

    @Keep
    private void setAlpha(float a) {
        // The field is stored first so the next fade starts from the value actually shown.
        alpha = a;
        targetView.setAlpha(a);
        ViewCompat.postInvalidateOnAnimation(targetView);
    }

    @Override
    public void onDown(MotionEvent event) {
        if (interactType == INTERACT_TYPE_BOUNCE) {
            animatePress();
        } else {
            dimView();
        }
    }

    @Override
    public void onUp(MotionEvent event) {
        if (interactType == INTERACT_TYPE_BOUNCE) {
            animateBounce();
        } else {
            fadeOutAndClick();
        }
    }

    @Override
    public void onCancel(MotionEvent event) {
        if (interactType == INTERACT_TYPE_BOUNCE) {
            animateRelease();
        } else {
            fadeIn();
        }
    }

    /**
     * The click is skipped when the listener has been cleared or the hosting activity is
     * destroyed. It runs inside an animator callback, so exceptions from the listener are logged
     * instead of thrown.
     */
    private void notifyClick() {
        if (clickListener != null && !ActivityUtils.isActivityDestroyed(ViewUtils.getActivity(targetView))) {
            try {
                clickListener.onClick(targetView);
            } catch (Exception ex) {
                Logger.error("trigger on click exception:" + ex);
            }
        }
    }
}
