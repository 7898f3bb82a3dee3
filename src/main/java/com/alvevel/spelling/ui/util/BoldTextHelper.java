/*
 * Makes text in a view tree bold by walking it depth-first and giving each TextView-derived child
 * both synthetic bold on its paint and a bold typeface. Starting from an Activity covers its whole
 * window. Only views attached at the time of the call are changed.
 */
package com.alvevel.spelling.ui.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 文字加粗处理
 */
public class BoldTextHelper {

    /**
     * Non-text containers are recursed into. Passing null as the typeface replaces any custom font
     * family with the default one in bold.
     */
    public static void applyBold(ViewGroup parent){
        final int count=parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child=parent.getChildAt(i);
            if(child instanceof TextView) {
                ((TextView) child).getPaint().setFakeBoldText(true);
                ((TextView) child).setTypeface(null, Typeface.BOLD);
            }
            else if(child instanceof Button){
                ((Button) child).getPaint().setFakeBoldText(true);
                ((Button) child).setTypeface(null, Typeface.BOLD);
            }
            else if (child instanceof EditText){
                ((EditText) child).getPaint().setFakeBoldText(true);
                ((EditText) child).setTypeface(null, Typeface.BOLD);
            }
            else if(child instanceof ViewGroup){
                applyBold((ViewGroup) child);
            }
        }
    }

    public static void applyBold(Activity activity){
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        applyBold(decorView);
    }
}
