/*
 * Draws a view background made of a blurred drop shadow with a rounded-rectangle or circular fill
 * on top. The Builder holds the shape settings and their defaults. Its apply() builds the
 * drawable, switches the view to a software layer and installs the drawable as the background.
 * setBounds shrinks and shifts the drawn shape inward so the blur and its offset fit inside the
 * view. draw then paints the same shape twice, first with the shadow paint and then with the fill
 * paint.
 */
package com.alvevel.spelling.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * 阴影Drawable,形状可以是矩形也可是圆形.
 * view.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 用于关闭硬件加速以实现阴影.
 */

public class ShadowDrawable extends Drawable{

    /**
     * The Builder always passes 1 here, since it has no shape setter.
     */
    private int shape;//Drawable形状 1:圆角矩形, 其他:圆形
    private int radius;//Drawable裁剪弧度
    private RectF bounds;//Drawable尺寸
    /**
     * One entry gives a solid fill and two or more give a left-to-right gradient; null leaves
     * fillPaint with whatever color it already has.
     */
    private int[] colors;
    private int shadowRadius;//阴影半径
    private Paint shadowPaint;//阴影画笔
    private int dx;
    private int dy;
    private Paint fillPaint;

    /**
     * @param shape 形状
     * @param radius 圆角半径
     * @param shadowColor 阴影颜色
     * @param shadowRadius 阴影半径
     * @param dx 阴影横向偏移量
     * @param dy 阴影纵向偏移量
     */
    private ShadowDrawable(int shape,int[] colors,int radius,int shadowColor,int shadowRadius,int dx,int dy) {
        this.shape = shape;
        this.colors = colors;
        this.radius = radius;
        this.shadowRadius = shadowRadius;
        this.dx = dx;
        this.dy = dy;

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.TRANSPARENT);
        shadowPaint.setAntiAlias(true);
        // The paint itself is transparent, so only the blurred shadow of the shape shows, offset
        // by dx and dy.
        shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
    }

    //设置绘制边界时对绘制内容进行偏移
    //此处绘制边界即Drawable所在View的大小
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        // Example: a 200×100 view with shadowRadius 18, dx 0 and dy 4 gives 18, 14, 182, 78. This
        // leaves room for the blur and shifts the shape up, against the downward shadow.
        bounds = new RectF(
                left + shadowRadius - dx,
                top + shadowRadius - dy,
                right - shadowRadius - dx,
                bottom - shadowRadius - dy);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if(colors != null){
            if(colors.length == 1){
                fillPaint.setColor(colors[0]);
            }else{
                // Both y values are equal, so the gradient is horizontal; a new shader is built on
                // every draw.
                fillPaint.setShader(new LinearGradient(bounds.left, bounds.height() / 2, bounds.right, bounds.height() / 2, colors, null, Shader.TileMode.CLAMP));
            }
        }
        if(shape == 1){//圆角矩形
            // The shadow pass comes first so the fill covers the shape and only the blur shows
            // outside it.
            canvas.drawRoundRect(bounds,radius, radius, shadowPaint);
            canvas.drawRoundRect(bounds,radius, radius, fillPaint);
        }else{
            // The circle's radius is half the shorter side: bounds of 164×64 give 32.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(),Math.min(bounds.width(),bounds.height()) / 2, shadowPaint);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(),Math.min(bounds.width(),bounds.height()) / 2, fillPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter apply to the shadow paint only; the fill is unaffected.
        shadowPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        shadowPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder{
        private View view;
        private int[] colors;
        private int shape;
        private int radius;
        private int shadowColor;
        private int shadowRadius;
        private int dx;
        private int dy;

        public Builder(@NonNull View view) {
            this.view = view;
            shape = 1;//圆角矩形
            radius = 12;
            shadowColor = Color.parseColor("#4d000000");
            shadowRadius = 18;
            dx = 0;
            dy = 0;
            colors = new int[]{0x00000000};
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public Builder setShadowRadius(int shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder setDx(int dx) {
            this.dx = dx;
            return this;
        }

        public Builder setDy(int dy) {
            this.dy = dy;
            return this;
        }

        /**
         * Only the first entry is replaced, so drawables from this builder always get a
         * one-element array and a solid fill. The same array object is passed to the drawable.
         */
        public Builder setColor(int color) {
            this.colors[0] = color;
            return this;
        }

        public void apply(){
            ShadowDrawable shadowDrawable = new ShadowDrawable(shape,colors,radius,shadowColor,shadowRadius,dx,dy);
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            ViewCompat.setBackground(view,shadowDrawable);
        }
    }
}
