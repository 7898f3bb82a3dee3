/*
 * Builds a view's outline from three public fields: a rounded rectangle the size of the view, one
 * stretched by radius past a single edge, or a fully transparent plain rectangle. getOutline reads
 * radius, shape and alpha on every call, so new values only apply when the outline is next
 * requested.
 */
package com.alvevel.spelling.ui;

import android.graphics.Outline;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewOutlineProvider;

@RequiresApi
public class RoundRectOutlineProvider extends ViewOutlineProvider {

    /**
     * Used both as the corner radius and as the distance one edge is moved outward in shapes 1 to
     * 4.
     */
    public int radius;
    // -1: transparent plain rect, 0: all corners rounded,
    // 1-4: the right, bottom, left or top corners are pushed outside the view
    public int shape;
    public float alpha = 0.5f;

    @Override
    public void getOutline(View view, Outline outline) {
        int width = view.getWidth();
        int height = view.getHeight();

        outline.setAlpha(alpha);

        // For example, with width 100 and radius 10, shape 1 gives a rect from 0 to 110, so the
        // right corners fall beyond the edge at 100 and only the left corners look rounded; a
        // shape value not listed leaves only the alpha set.
        switch (shape) {
            case 0:
                outline.setRoundRect(0, 0,
                        width ,
                        height, radius);
                break;
            case 1:
                outline.setRoundRect(0, 0,
                        width +radius,
                        height, radius);
                break;
            case 2:
                outline.setRoundRect(0, 0,
                        width ,
                        height+radius, radius);
                break;
            case 3:
                outline.setRoundRect(0-radius, 0,
                        width ,
                        height, radius);
                break;
            case 4:
                outline.setRoundRect(0, 0-radius,
                        width ,
                        height, radius);
                break;
            case -1:
                // Overrides the alpha set above, so the outline keeps its bounds but casts no
                // visible shadow.
                outline.setAlpha(0);
                outline.setRect(0, 0, width, height);
                break;
            default:
                break;
        }
    }
}
