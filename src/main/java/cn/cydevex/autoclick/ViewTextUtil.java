/*
 * Extracts readable text and identifiers from Android views. collectText walks a view tree
 * depth-first, asks getViewText for each visible leaf and joins the non-empty results with "-".
 * getResourceName gives a view's id entry name, and getActivity finds the Activity behind a view's
 * context. Failures are printed and turned into null, or into the text gathered so far, rather
 * than thrown.
 */
package cn.cydevex.autoclick;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Method;

public class ViewTextUtil {

    /**
     * Returns the entry part of the id's resource name, or null when the view has no id or the
     * lookup throws, as it does for ids not defined in resources.
     */
    public static String getResourceName(View view) {
        try {
            if (view.getId() != View.NO_ID) {
                return view.getContext().getResources().getResourceEntryName(view.getId());
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Appends into the given builder and returns its contents. A "-" goes before each text
     * whenever the builder is already non-empty, so a caller's prefix also gets a separator.
     * Example: leaves "OK", hidden "X" and "Cancel" give "OK-Cancel".
     */
    public static String collectText(StringBuilder stringBuilder, ViewGroup viewGroup) {
        try {
            if (viewGroup == null) {
                return stringBuilder.toString();
            }
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = viewGroup.getChildAt(i);
                // Hidden views are skipped together with their whole subtree.
                if (view.getVisibility() == View.VISIBLE) {
                    // Containers are only recursed into, so a ViewGroup never contributes text of
                    // its own.
                    if (view instanceof ViewGroup) {
                        collectText(stringBuilder, (ViewGroup) view);
                    } else {
                        final CharSequence s = getViewText(view);
                        if (!TextUtils.isEmpty(s)) {
                            if (!stringBuilder.toString().isEmpty()) {
                                stringBuilder.append("-");
                            }
                            stringBuilder.append(s.toString());
                        }
                    }
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return stringBuilder.toString();
        }

    }

    /**
     * Returns the visible text of a view, or null when it has none or on error. The order of
     * checks matters: CheckBox, RadioButton, ToggleButton and the switch are all Buttons and would
     * otherwise fall into the plain getText branch.
     */
    public static CharSequence getViewText(View view) {
        CharSequence text = null;

        Class<?> switchCompatClass = null;
        try {
            // Looked up by name on every call, so the code runs without the support library; it
            // stays null when the class is absent.
            switchCompatClass = Class.forName("android.support.v7.widget.SwitchCompat");
        } catch (Exception ignored) {
        }

        try {
            if (view instanceof CheckBox) {
                text = ((CheckBox) view).getText();
            } else if (switchCompatClass != null && switchCompatClass.isInstance(view)) {
                boolean checked = ((CompoundButton) view).isChecked();
                // Picks the on or off label that matches the switch state, calling it reflectively
                // because the class is not imported.
                Method method = checked ? view.getClass().getMethod("getTextOn") : view.getClass().getMethod("getTextOff");
                text = (CharSequence) method.invoke(view);
            } else if (view instanceof RadioButton) {
                RadioButton button = (RadioButton) view;
                text = button.getText();
            } else if (view instanceof ToggleButton) {
                ToggleButton button = (ToggleButton) view;
                text = button.isChecked() ? button.getTextOn() : button.getTextOff();
            } else if (view instanceof Button) {
                text = ((Button) view).getText();
            } else if (view instanceof CheckedTextView) {
                text = ((CheckedTextView) view).getText();
            } else if (view instanceof TextView) {
                text = ((TextView) view).getText();
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (!TextUtils.isEmpty(imageView.getContentDescription())) {
                    text = imageView.getContentDescription().toString();
                }
            }

            // Empty text becomes null, so callers only need to test for null.
            if (TextUtils.isEmpty(text)) {
                text = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Unwraps only one ContextWrapper level, so a context wrapped twice around an Activity yields
     * null.
     */
    public static Activity getActivity(View view) {
        Activity activity = null;
        Context context = view.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            if (context instanceof ContextWrapper) {
                Context base = ((ContextWrapper) context).getBaseContext();
                if (base instanceof Activity) {
                    activity = (Activity) base;
                }
            }
        }
        return activity;
    }
}
