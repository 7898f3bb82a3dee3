// Stand-in for the device's screen compositor under Robolectric's SurfaceView: a SurfaceView's
// surface is created once the view is attached and laid out, changed when its size changes and
// destroyed when it is detached, and its holder's callbacks are told, as the window system does.
package device;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private boolean watched;
    private boolean created;
    private int width;
    private int height;

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (watched) return;
        watched = true;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left > 0 && bottom - top > 0) surface(right - left, bottom - top);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (!created) return;
                created = false;
                width = height = 0;
                for (SurfaceHolder.Callback callback : callbacks()) callback.surfaceDestroyed(getHolder());
            }
        });
    }

    /** After the layout pass, as the window system does: the surface made, or its new size. */
    private void surface(int newWidth, int newHeight) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!view.isAttachedToWindow()) return;
            if (!created) {
                created = true;
                for (SurfaceHolder.Callback callback : callbacks()) callback.surfaceCreated(getHolder());
            }
            if (newWidth != width || newHeight != height) {
                width = newWidth;
                height = newHeight;
                for (SurfaceHolder.Callback callback : callbacks()) {
                    callback.surfaceChanged(getHolder(), PixelFormat.RGBX_8888, newWidth, newHeight);
                }
            }
        });
    }

    private ArrayList<SurfaceHolder.Callback> callbacks() {
        return new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
    }
}
