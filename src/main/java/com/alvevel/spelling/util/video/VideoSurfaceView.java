/*
 * Provides a SurfaceView whose internal pre-draw listener cannot throw out of a draw pass. Every
 * constructor reflects into SurfaceView's private mDrawListener field and, if it holds an
 * OnPreDrawListener, replaces it with a wrapper that catches exceptions. The swap happens at
 * construction, before the view is attached.
 */
package com.alvevel.spelling.util.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

public class VideoSurfaceView extends SurfaceView {
    public VideoSurfaceView(Context context) {
        super(context);
        wrapDrawListener();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wrapDrawListener();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wrapDrawListener();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        wrapDrawListener();
    }

    /**
     * Replaces SurfaceView's internal mDrawListener with a wrapper that swallows
     * exceptions thrown by the original listener.
     */
    private void wrapDrawListener() {
        // If the field is missing or inaccessible, the error is printed and the original listener
        // stays. Runtime exceptions such as SecurityException are not caught here.
        try {
            Class surfaceClazz = Class.forName("android.view.SurfaceView");
            Field drawListenerField = surfaceClazz.getDeclaredField("mDrawListener");
            drawListenerField.setAccessible(true);
            // instanceof also rules out a null field, so only an existing listener gets wrapped.
            if (drawListenerField.get(this) instanceof ViewTreeObserver.OnPreDrawListener) {
                drawListenerField.set(this, new DrawListenerWrapper((ViewTreeObserver.OnPreDrawListener) drawListenerField.get(this)));
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static class DrawListenerWrapper implements ViewTreeObserver.OnPreDrawListener {
        ViewTreeObserver.OnPreDrawListener delegate;

        DrawListenerWrapper(ViewTreeObserver.OnPreDrawListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onPreDraw() {
            // The delegate's answer passes through unchanged. A null delegate or a thrown
            // exception gives false, which skips this frame instead of letting the exception
            // escape.
            if (delegate != null) {
                try {
                    return delegate.onPreDraw();
                } catch (Exception ignored) {
                }
            }
            //return false 意味着不允许进行draw
            return false;
        }
    }
}
