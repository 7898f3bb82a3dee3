// Stand-in for SVGAPlayer's scale helper (scrambled name u in the partial copy under src), which no
// registry serves: works out the scale and offset that fit a video of the given size into a
// canvas for an ImageView scale type.
package com.opensource.svgaplayer;

import android.widget.ImageView;

public class u {
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translateX;
    private float translateY;

    public void a(int canvasWidth, int canvasHeight, float videoWidth, float videoHeight, ImageView.ScaleType scaleType) {
        if (canvasWidth == 0 || canvasHeight == 0 || videoWidth == 0f || videoHeight == 0f) {
            return;
        }
        float sx = canvasWidth / videoWidth;
        float sy = canvasHeight / videoHeight;
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            scaleX = sx;
            scaleY = sy;
        } else {
            float scale = scaleType == ImageView.ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
            scaleX = scale;
            scaleY = scale;
        }
        translateX = (canvasWidth - videoWidth * scaleX) / 2f;
        translateY = (canvasHeight - videoHeight * scaleY) / 2f;
    }
}
