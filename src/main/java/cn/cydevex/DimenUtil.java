/*
 * Returns a dimension resource's pixel value as a float, or 0 for a null context.
 */
package cn.cydevex;

import android.content.Context;
import android.support.annotation.DimenRes;

public class DimenUtil {
    public static float getDimension(Context context, @DimenRes int res) {
        return context == null ? 0 : context.getResources().getDimension(res);
    }
}
