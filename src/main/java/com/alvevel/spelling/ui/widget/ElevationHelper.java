/*
 * Gives a view a rounded-rectangle outline with clipping and a dp-based elevation through chained
 * setters, on API 21 and later only; below that no outline is created and each setter just returns
 * the helper.
 */
package com.alvevel.spelling.ui.widget;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.alvevel.spelling.ui.RoundRectOutlineProvider;
import com.alvevel.spelling.util.Dimens;

@RequiresApi
public class ElevationHelper {

    RoundRectOutlineProvider outline;
    View view;

    public ElevationHelper(View view) {
        this.view = view;
        this.outline = createOutline();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setOutlineProvider(outline);
            view.setClipToOutline(true);
        }
    }

    public ElevationHelper setElevation(int dp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setElevation(Dimens.dpToPx(dp));
        return this;
    }

    /**
     * Writes the pixel value into the provider's shape field, while setCornerRadiusDp writes its
     * radius field; both do nothing when no outline exists.
     */
    public ElevationHelper setOutlineRadiusPx(int radius) {
        if (outline != null)
            outline.shape = radius;
        return this;
    }

    public ElevationHelper setCornerRadiusDp(int cornerRadiusDp) {
        if (outline != null)
            outline.radius = Dimens.dpToPx(cornerRadiusDp);
        return this;
    }

    /**
     * Returns null below API 21, which is the case the setters' null checks cover.
     */
    public RoundRectOutlineProvider createOutline() {
        RoundRectOutlineProvider outline = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outline = new RoundRectOutlineProvider();
            outline.shape = -1;
        }
        return outline;
    }
}
