/*
 * Text view that shows a membership icon as its right compound drawable.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvevel.spelling.R;

public class NameWithVipTextView extends DrawableClickableTextView {
    public NameWithVipTextView(Context context) {
        super(context);
    }

    public NameWithVipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NameWithVipTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setIsVIP(boolean is) {
       // Passing true for showNormalIcon means one of the two icons always shows.
       updateVipDrawable(is, true);
    }

    /**
     * Non-VIP with showNormalIcon false clears all four compound drawables, left, top and bottom
     * included.
     */
    public void updateVipDrawable(boolean is, boolean showNormalIcon){
        if (is) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_vip, 0);
        } else {
            if(showNormalIcon){
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_not_vip, 0);
            }else {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }
}
