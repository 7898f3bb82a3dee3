/*
 * Static view helpers: measuring a view outside a layout pass, walking up to the outermost parent
 * activity, picking a root container, hiding the soft keyboard, and finding the activity behind a
 * view's context. The helpers are independent and keep no state.
 */
package cn.cydevex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import cn.cydevex.res.AppResources.IdRes;

/**
 * View Helper函数
 */
public class ViewUtils {

    public static void remeasureView(View view) {
        try {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // A parent spec of 0 is UNSPECIFIED, so match-parent and wrap-content widths are
            // measured without limit while a fixed width is measured EXACTLY.
            int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
            int heightSpec;
            // Only a positive fixed height is exact; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
            // are all measured without limit.
            if (params.height > 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(params.height,
                        View.MeasureSpec.EXACTLY);
            } else {
                heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
            }
            view.measure(widthSpec, heightSpec);
        }catch (Exception e) {

        }

    }

    public static Activity getRootActivity(Activity activity) {
        // Recurses through getParent so nested child activities resolve to the outermost one; an
        // activity without a parent is returned as is.
        if (activity.getParent() != null) {
            return getRootActivity(activity.getParent());
        }

        return activity;
    }

    public static ViewGroup getRootContainer(Activity activity) {
        ViewGroup contentView = null;
        // Prefers the view with the app's root id; otherwise falls back to the window's decor
        // view, returning null if that cast fails.
        View root = activity.findViewById(IdRes.rootView);
        if (root instanceof ViewGroup) {
            contentView = (ViewGroup) root;
        } else {
            try {
                contentView = (FrameLayout) activity.getWindow().getDecorView();
            }catch (Throwable ignore) {

            }
        }

        return contentView;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        View target = activity.getCurrentFocus();
        // Does nothing when no view has focus, since the window token comes from the focused view.
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static Activity getActivity(View view) {
        Activity activity = null;
        if (view != null) {
            Context context = view.getContext();
            // Unwraps ContextWrapper layers until an Activity is found; returns null for a null
            // view or a chain without an activity, such as the application context.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return activity;
    }
}
