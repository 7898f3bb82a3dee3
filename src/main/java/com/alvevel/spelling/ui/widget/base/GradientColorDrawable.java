/*
 * A GradientDrawable with a fixed orientation whose start and end colors are always set as a pair
 * through one reused two-element array.
 */
package com.alvevel.spelling.ui.widget.base;

import android.graphics.drawable.GradientDrawable;

public class GradientColorDrawable extends GradientDrawable
{
    public int[] colors = new int[2];

    public GradientColorDrawable(Orientation orientation)
    {
        super();
        setOrientation(orientation);
    }

    public void setStartEndColors(int startColor, int endColor)
    {
        colors[0] = startColor;
        colors[1] = endColor;
        setColors(colors);
    }
}
