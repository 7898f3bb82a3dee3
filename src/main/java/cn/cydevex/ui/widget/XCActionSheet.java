/*
 * Action sheet overlay that is added to the root activity's root container and lists one tappable
 * row per action string. It is identified by a fixed view id, which show uses to keep at most one
 * sheet per container and dismissIfShowing uses to find and remove it. A tap on a row, or a DOWN
 * outside the rows container, removes the sheet and reports the row text or an empty string to the
 * listener. Rows are inflated from layouts, then given day or night styling and padding.
 */
package cn.cydevex.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.res.AppResources;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;
import com.obvalia.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Only the static show method constructs it, so the standard View constructors are not provided.
 */
@SuppressLint("ViewConstructor")
public class XCActionSheet extends FrameLayout implements View.OnClickListener {

    private Activity activity;
    private View layoutRoot;
    private ViewGroup actionContainer;
    private OnItemSelectedListener listener;
    private ArrayList<TextView> itemTexts = new ArrayList<>();
    private ArrayList<View> dividerViews = new ArrayList<>();
    /**
     * Selects the day or night resources in applyTheme and stays fixed for the sheet's lifetime.
     */
    private boolean isDayMode;

    /**
     * Null layout params, as passed by show, keep the inflated params of the root layout.
     */
    private XCActionSheet(Activity activity, ArrayList<String> actions, boolean isDayMode,
                          OnItemSelectedListener listener, FrameLayout.LayoutParams lyp) {
        super(activity);
        this.activity = activity;
        this.isDayMode = isDayMode;
        this.listener = listener;
        setId(AppResources.IdRes.viewActionSheet);
        initViews(activity, actions, lyp);
    }

    /**
     * Shows a sheet of the given actions over the root activity, unless one is showing already.
     */
    public static void show(Activity activity, ArrayList<String> actions, boolean isDayMode,
                            OnItemSelectedListener listener) {
        // The sheet goes into the root activity's container, which is the same container findSheet
        // searches.
        activity = ViewUtils.getRootActivity(activity);
        if (null == findSheet(activity)) {
            ViewUtils.getRootContainer(activity).addView(new XCActionSheet(activity, actions, isDayMode, listener, null));
        }
    }

    /**
     * 关掉当前展示的ActionSheet，如果当前有ActionSheet展示着
     *
     * @return 是否关掉了当前的Action
     */
    public static boolean dismissIfShowing(Activity activity) {
        // Removes the sheet without calling the listener; returns false when no sheet is found.
        XCActionSheet sheet = findSheet(ViewUtils.getRootActivity(activity));
        boolean flag = false;
        if (null != sheet) {
            sheet.removeSelf();
            flag = true;
        }
        return flag;
    }

    private static XCActionSheet findSheet(Activity activity) {
        View view = ViewUtils.getRootContainer(activity);
        // Looks up by the fixed id, so the first view with that id anywhere in the container is
        // returned; a null container yields null.
        return null == view ? null : ((XCActionSheet) view.findViewById(AppResources.IdRes.viewActionSheet));
    }

    private void removeSelf() {
        ViewUtils.getRootContainer(activity).removeView(this);
    }

    private void initViews(Activity activity, ArrayList<String> actions, FrameLayout.LayoutParams lyp) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(AppResources.LayoutRes.view_action_sheet, this);
        layoutRoot = findViewById(AppResources.IdRes.layoutRoot);
        actionContainer = (ViewGroup) findViewById(AppResources.IdRes.vgActionContainer);
        if (lyp != null) {
            layoutRoot.setLayoutParams(lyp);
        }
        addItems(inflater, actions);
        applyTheme();
    }

    private void addItems(LayoutInflater inflater, ArrayList<String> actions) {
        View item = null;
        // Each row's divider is collected for theming; after the loop the last row's divider is
        // hidden so none shows below the final item, and an empty list adds nothing and hides
        // nothing.
        for (String action : actions) {
            item = inflater.inflate(AppResources.LayoutRes.view_action_sheet_item, null);
            TextView tvItem = (TextView) item.findViewById(AppResources.IdRes.tvItem);
            tvItem.setText(action);
            tvItem.setOnClickListener(this);
            actionContainer.addView(item);
            itemTexts.add(tvItem);
            dividerViews.add(item.findViewById(AppResources.IdRes.dividerLine));
        }
        if (null != item) {
            item.findViewById(AppResources.IdRes.dividerLine).setVisibility(GONE);
        }
    }

    private void applyTheme() {
        if (isDayMode) {
            actionContainer.setBackgroundResource(AppResources.DrawableRes.sheet_bg);
            for (TextView tv : this.itemTexts) {
                tv.setBackgroundResource(AppResources.DrawableRes.item_sheet_selector);
                tv.setTextColor(getResources().getColor(AppResources.ColorRes.dark_50));
            }
            for (View divider : dividerViews) {
                divider.setBackgroundResource(AppResources.ColorRes.divide_line_day);
            }
        } else {
            actionContainer.setBackgroundResource(AppResources.DrawableRes.sheet_bg_night);
            for (TextView tv : this.itemTexts) {
                tv.setBackgroundResource(AppResources.DrawableRes.item_sheet_selector_night);
                tv.setTextColor(getResources().getColor(AppResources.ColorRes.gray_80));
            }
            for (View divider : dividerViews) {
                divider.setBackgroundResource(AppResources.ColorRes.dark_50);
            }
        }
        // Padding is the same in both themes: 4dp left and right, 3dp top and 5dp bottom,
        // converted to pixels for this device.
        int left, right, top, bottom;
        left = right = DeviceUtils.dpToPx(4.0F, activity);
        top = DeviceUtils.dpToPx(3.0F, activity);
        bottom = DeviceUtils.dpToPx(5.0F, activity);
        actionContainer.setPadding(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A DOWN outside the visible bounds of the rows container, tested in screen coordinates,
        // dismisses the sheet and reports an empty string; returning true for every event keeps
        // touches from reaching the views under the overlay.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX(), y = (int) event.getRawY();
            Rect rect = new Rect();
            actionContainer.getGlobalVisibleRect(rect);
            if (!rect.contains(x, y)) {
                removeSelf();
                listener.onItemSelected("");
            }
        }
        return true;
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        // Removing the sheet before the callback means the listener finds no sheet showing, so it
        // may call show again.
        removeSelf();
        if (v instanceof TextView) {
            listener.onItemSelected(((TextView) v).getText().toString());
        }
    }

    public void setSupportImmersion(boolean support) {
        // With immersion, the root layout is pushed below the status bar by its height; false
        // leaves the padding unchanged.
        if (support) {
            layoutRoot.setPadding(0, DeviceUtils.getStatusBarHeight(getContext()), 0, 0);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(String action);
    }
}
