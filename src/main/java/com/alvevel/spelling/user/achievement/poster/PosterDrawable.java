/*
 * Draws a share poster onto a canvas in three layers. First, posterImage is scaled into a
 * previewWidth by previewHeight rectangle centered on the canvas. Second, backgroundImage is
 * stretched over the whole canvas on top of it, so the photo shows only where the background lets
 * it through. Third, createTime is drawn as text centered horizontally at ratioX and vertically at
 * ratioY of the canvas size. The intrinsic size comes from posterWidth and posterHeight.
 */
package com.alvevel.spelling.user.achievement.poster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.alvevel.spelling.app.AppController;
import com.obvalia.utils.DeviceUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PosterDrawable extends Drawable {

    private Bitmap posterImage;
    private Bitmap backgroundImage;
    private MakePosterActivity.PosterShareData layout;
    private Rect bounds;
    private Paint textPaint;

    /**
     * Text is bold, 18dp, and colored from layout.caption. Any parse failure, including a null
     * caption, falls back to white.
     */
    public PosterDrawable(Bitmap posterImage, Bitmap backgroundImage, MakePosterActivity.PosterShareData layout) {
        this.posterImage = posterImage;
        this.backgroundImage = backgroundImage;
        this.layout = layout;

        bounds = new Rect();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(DeviceUtils.dpToPx(18f, AppController.instance().getApplication()));
        int color = Color.WHITE;
        try {
            color = Color.parseColor(this.layout.caption);
        } catch (Exception e) {
        }
        textPaint.setColor(color);
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        // Turns on anti-aliasing and bitmap filtering for everything this canvas draws, including
        // the scaled bitmaps.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // Centers the photo. Example: a 1080-wide canvas with previewWidth 900 gives left 90 and
        // right 990.
        bounds.left = (canvas.getWidth() - layout.previewWidth) / 2;
        bounds.top = (canvas.getHeight() - layout.previewHeight) / 2;
        bounds.right = bounds.left + layout.previewWidth;
        bounds.bottom = bounds.top + layout.previewHeight;
        canvas.drawBitmap(posterImage, null, bounds, null);

        bounds.left = 0;
        bounds.top = 0;
        bounds.right = canvas.getWidth();
        bounds.bottom = canvas.getHeight();
        canvas.drawBitmap(backgroundImage, null, bounds, null);

        // Example: with ratioX 0.5 on a 1080-wide canvas and text 200 wide, tx is 540 - 100 = 440,
        // which centers the text on 540.
        int textWith = measureTextWidth(String.valueOf(layout.createTime), textPaint);
        int tx = (int)(layout.ratioX * canvas.getWidth());
        int ty = (int)(layout.ratioY * canvas.getHeight()) + getBaselineOffset(textPaint);
        tx -= textWith / 2;
        int saveCount = canvas.save();
        canvas.translate(tx, ty);
        canvas.drawText(String.valueOf(layout.createTime), 0, 0, textPaint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * 计算文字在画布中的长度
     */
    private int measureTextWidth(String text, Paint paint) {
        // The += on an int truncates the running sum after each addition. Example: widths 10.6 and
        // 10.6 give 10, then (int) 20.6 = 20.
        float[] widths = new float[text.length()];
        paint.getTextWidths(text, widths);

        int ret = 0;
        for (int i = 0; i < text.length(); ++i) {
            ret += widths[i];
        }

        return ret;
    }

    /**
     * 垂直居中的baseline
     */
    private int getBaselineOffset(Paint paint) {
        // ascent is negative, so descent - ascent is the full text height. Example: ascent -20 and
        // descent 5 give 25 / 2 - 5 = 7. A baseline 7px below the target y puts the glyph box from
        // y-13 to y+12, roughly centered on y.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return (int) ((fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent);
    }

    @Override
    public int getIntrinsicWidth() {
        return layout.posterWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return layout.posterHeight;
    }

    /**
     * Alpha and color filters are ignored, so drawing is unaffected by them.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
