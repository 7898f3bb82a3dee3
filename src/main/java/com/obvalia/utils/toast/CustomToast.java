/*
 * Shows toasts by adding a view directly to the WindowManager instead of going through the
 * platform toast service. Every show() goes into one static queue. showingCount works as a 0/1
 * flag so that only one showNext chain runs, and that chain displays the queue head, removes it
 * after its duration, then moves on. All steps are posted to the static handler, so one toast's
 * show, its hide and the following showNext run in posting order.
 */
package com.obvalia.utils.toast;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.permission.OpPermissionUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * custom toast. ref to {@link android.widget.Toast}.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CustomToast implements IToast {

    /**
     * Bound to the looper of the thread that first initializes this class, so that thread must
     * have a looper.
     */
    private static Handler handler = new Handler();
    private static BlockingQueue<CustomToast> toastQueue = new LinkedBlockingDeque<>();
    private static AtomicInteger showingCount = new AtomicInteger(0);
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            removeViewFromWindow();
        }
    };
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            addViewToWindow();
        }
    };
    private long duration;
    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private static final Runnable showNextRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    private Context context;

    public CustomToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        // On API 24 and later, the window type is set only when overlay permission is held;
        // otherwise type keeps the LayoutParams default. API 23 and lower use TYPE_TOAST.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (OpPermissionUtils.hasOverlayPermission(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
            }
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        layoutParams.setTitle("Toast");
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.gravity = Gravity.CENTER;
    }

    public static IToast make(Context context, String text, long duration) {
        return new CustomToast(context)
                .setText(text)
                .setDuration(duration)
                .setGravity(Gravity.BOTTOM, 0,
                        DeviceUtils.dpToPx(80.0f, context));
    }

    /**
     * On API 17+ this reads the view's context when a view is set, else the toast's own context;
     * make() calls setText first.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public IToast setGravity(int gravity, int xOffset, int yOffset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            gravity = Gravity.getAbsoluteGravity(gravity, (view != null ? view.getContext() : context).getResources().getConfiguration().getLayoutDirection());
        }
        layoutParams.gravity = gravity;
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0f;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0f;
        }
        layoutParams.y = yOffset;
        layoutParams.x = xOffset;
        return this;
    }

    @Override
    public IToast setDuration(long duration) {
        // Negative values clamp to 0, which equals Toast.LENGTH_SHORT, so -5 becomes 2000 ms.
        // Toast.LENGTH_LONG (1) becomes 3500 ms. Any other value, such as 5000, is taken as
        // milliseconds.
        if (duration < 0) {
            duration = 0;
        }
        if (duration == Toast.LENGTH_SHORT) {
            this.duration = 2000;
        } else {
            if (duration == Toast.LENGTH_LONG) {
                this.duration = 3500;
            } else {
                this.duration = duration;
            }
        }
        return this;
    }

    public IToast setView(View view) {
        this.view = view;
        return this;
    }

    public IToast setText(String message) {
        // Borrows the layout of a system toast for the same look. If that layout has no view,
        // setText changes nothing.
        View view = Toast.makeText(context, message, Toast.LENGTH_SHORT).getView();
        if (view != null) {
            TextView tvText = view.findViewById(android.R.id.message);
            tvText.setText(message);
            setView(view);
        }

        return this;
    }

    @Override
    public void show() {
        toastQueue.offer(this);
        // Only the call that moves the counter from 0 to 1 starts a chain; later calls just
        // enqueue, and the running chain reaches them.
        if (showingCount.compareAndSet(0, 1)) {
            handler.post(showNextRunnable);
        }
    }

    private static void showNext() {
        // Peeks rather than polls: the head stays queued while it shows and is removed by its own
        // hideRunnable.
        CustomToast customToast = toastQueue.peek();
        if (customToast == null) {
            // Re-checks the queue after releasing the flag, so a toast offered between the peek
            // and the decrement is still shown.
            showingCount.decrementAndGet();
            if (!toastQueue.isEmpty() && showingCount.compareAndSet(0, 1)) {
                handler.post(showNextRunnable);
            }
        } else {
            handler.post(customToast.showRunnable);
            // The hide and the next showNext share the same delay. The hide is posted first, so
            // the head is polled before showNext peeks again.
            handler.postDelayed(customToast.hideRunnable, customToast.duration);
            handler.postDelayed(showNextRunnable, customToast.duration);
        }

    }

    private void addViewToWindow() {
        if (view != null) {
            if (view.getParent() != null) {
                // A view still attached from an earlier show is detached first, since adding an
                // attached view to the window manager fails.
                windowManager.removeView(view);
            }
            try {
                // A BadTokenException leaves the toast invisible, but the queue still advances on
                // schedule.
                windowManager.addView(view, layoutParams);
            } catch (WindowManager.BadTokenException e) {
                // ignore
            }
        }
    }

    private void removeViewFromWindow() {
        if (view != null) {
            if (view.getParent() != null) {
                windowManager.removeView(view);
            }
            // Clearing view means this instance shows nothing if show() is called again without
            // setText or setView.
            view = null;
        }
        toastQueue.poll();
    }

}
