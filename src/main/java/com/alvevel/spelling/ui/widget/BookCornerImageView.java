/*
 * Image view that rounds its corners by masking. Once setCornerRadii has been called, onDraw
 * renders the image into an offscreen layer and draws a rounded-rect bitmap over it with DST_IN,
 * so only pixels inside the shape survive. Mask bitmaps come from toCachedBitmap's static cache,
 * which every instance shares. Before setCornerRadii the view draws as a plain image.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.obvalia.utils.BitmapUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 匹配课本封面效果的圆角图
 */

public class BookCornerImageView extends AppCompatImageView{
    /**
     * DST_IN keeps the image only where the mask is opaque, scaling the image's alpha by the
     * mask's alpha.
     */
    private final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private ShapeDrawable cornerShape;
    /**
     * Set together with cornerShape, so it is non-null whenever onDraw reaches toCachedBitmap,
     * which uses it in the cache key.
     */
    private float[] outerRadii;
    private Paint paint = new Paint();
    private Rect bounds = new Rect();

    public BookCornerImageView(Context context) {
        super(context);
        initPaint();
    }

    public BookCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BookCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint.setXfermode(xfermode);
    }

    /**
     * Each radius is used as both the x and y radius of its corner, clockwise from top-left,
     * matching RoundRectShape's outer-radii layout.
     */
    public void setCornerRadii(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        cornerShape = new ShapeDrawable();

        float[] outerR = new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft};
        outerRadii = outerR;
        RoundRectShape shape = new RoundRectShape(outerR, null, null);
        cornerShape.setShape(shape);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == cornerShape) {
            super.onDraw(canvas);
            return;
        }
        canvas.drawARGB(0x00, 0xFF, 0xFF, 0xFF);
        // The layer confines DST_IN to this view's own pixels; without it the mask would also
        // erase what the parent drew beneath.
        int count = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(),
                null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);

        // Sizing the shape to the canvas makes the cache key follow the current view size.
        cornerShape.setIntrinsicWidth(canvas.getWidth());
        cornerShape.setIntrinsicHeight(canvas.getHeight());
        cornerShape.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        Bitmap cache = toCachedBitmap(cornerShape);
        if (null != cache) {
            bounds.top = 0;
            bounds.left = 0;
            bounds.right = canvas.getWidth();
            bounds.bottom = canvas.getHeight();
            canvas.drawBitmap(cache, bounds, bounds, paint);
        }
        // Restoring composites the masked layer back onto the canvas.
        canvas.restoreToCount(count);
    }

    /**
     * Static cache shared by all instances and keyed by a hash of the shape's size and corner
     * radii; an entry is used only when its stored size and radii match. Entries are never removed.
     */
    private static Map<Integer, Bitmap> bitmapCache = new HashMap<>();
    private static Map<Integer, float[]> cacheSpecs = new HashMap<>();

    /**
     * The key spec is the eight radii followed by width and height; for example, radius 8 on a
     * 181x213 canvas gives [8,8,8,8,8,8,8,8,181,213]. A null bitmap is stored, but bitmapCache.get
     * then misses, so the mask is rebuilt on the next draw.
     */
    private Bitmap toCachedBitmap(Drawable drawable) {
        final float[] spec = Arrays.copyOf(outerRadii, outerRadii.length + 2);
        spec[outerRadii.length] = drawable.getIntrinsicWidth();
        spec[outerRadii.length + 1] = drawable.getIntrinsicHeight();
        final int hash = Arrays.hashCode(spec);
        Bitmap bitmap;
        if (null != bitmapCache.get(hash) && Arrays.equals(spec, cacheSpecs.get(hash))) {
            bitmap = bitmapCache.get(hash);
        } else {
            bitmap = BitmapUtils.drawableToBitmap(drawable);
            bitmapCache.put(hash, bitmap);
            cacheSpecs.put(hash, spec);
        }
        return bitmap;
    }
}
