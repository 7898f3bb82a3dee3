/*
 * Shows a list of choices as a sheet laid over the activity's decor view. show reuses a sheet
 * already attached under its id or inflates a new one. It then replaces the listener and rebuilds
 * the rows from the given items. Clicking a row removes the sheet and reports that item's id; a
 * tap outside the item container reports Integer.MAX_VALUE and removes it. The sheet must come
 * from a layout containing the action container, because onFinishInflate is the only place it is
 * found.
 */
package cn.cydevex.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.res.AppResources;
import cn.cydevex.autoclick.AutoClick;

import java.util.ArrayList;

public class SelectSheet extends FrameLayout implements View.OnClickListener {

    public static class SheetItem {
        /**
         * Stored as the row's tag and returned unchanged to the listener.
         */
        int itemId;
        String text;
        /**
         * Only values above zero show an icon, so the default of 0 shows none.
         */
        int iconResId;

        public SheetItem(int itemId, String text) {
            this.itemId = itemId;
            this.text = text;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int itemId);
    }

    public SelectSheet(@NonNull Context context) {
        super(context);
    }

    public SelectSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SelectSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static SelectSheet show(Activity activity, CharSequence title, ArrayList<SheetItem> list, OnItemClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout container = (FrameLayout) activity.getWindow().getDecorView();
        // A new sheet is inflated only when none is attached, which prevents stacking. An existing
        // one is found only if its layout root carries this id, since nothing in this class
        // assigns it.
        SelectSheet selectSheet = (SelectSheet) container.findViewById(AppResources.IdRes.view_palfish_select_sheet);
        if (selectSheet == null) {
            // Inflating with the container supplies its layout params, and attachToRoot false
            // leaves adding to the explicit addView call.
            selectSheet = (SelectSheet) inflater.inflate(AppResources.LayoutRes.view_select_sheet_lib, container, false);
            container.addView(selectSheet);
        }

        selectSheet.setListener(listener);
        selectSheet.bindItems(title, list);
        return selectSheet;
    }

    public void dismiss() {
        // Removal goes through whatever parent the sheet has, so calling dismiss on an already
        // detached sheet does nothing.
        ViewGroup container = (ViewGroup) getParent();
        if (container != null) {
            container.removeView(this);
        }
    }

    private OnItemClickListener listener;
    private ViewGroup actionContainer;

    private void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        actionContainer = (ViewGroup) findViewById(AppResources.IdRes.vgActionContainer);
    }

    private void bindItems(CharSequence title, ArrayList<SheetItem> list) {
        //title
        TextView titleView = (TextView) findViewById(AppResources.IdRes.tvTitle);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
            findViewById(AppResources.IdRes.vTitleDivider).setVisibility(GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
            findViewById(AppResources.IdRes.vTitleDivider).setVisibility(VISIBLE);
        }

        //item
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Title and divider are the container's first children; only earlier rows are removed.
        int keep = actionContainer.indexOfChild(findViewById(AppResources.IdRes.vTitleDivider)) + 1;
        actionContainer.removeViews(keep, actionContainer.getChildCount() - keep);
        int count = list.size();
        for (int i = 0; i < count; ++i) {
            SheetItem item = list.get(i);
            // With a null parent the row's root layout attributes are dropped, and addView applies
            // the container's default params.
            View view = inflater.inflate(AppResources.LayoutRes.view_edit_sheet_item, null);
            // Autoboxed to Integer; onClick unboxes it.
            view.setTag(item.itemId);
            view.setOnClickListener(this);

            if (item.iconResId > 0) {
                ImageView iconView = (ImageView) view.findViewById(AppResources.IdRes.ivIcon);
                iconView.setImageResource(item.iconResId);
                iconView.setVisibility(VISIBLE);
            }

            TextView tvItem = (TextView) view.findViewById(AppResources.IdRes.tvItem);
            tvItem.setText(item.text);

            // Only the last row hides its divider. An empty list adds no rows.
            if (i == count - 1) {
                view.findViewById(AppResources.IdRes.dividerLine).setVisibility(GONE);
            }

            actionContainer.addView(view);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                Rect rect = new Rect();
                actionContainer.getGlobalVisibleRect(rect);
                // Any down-press outside the item container counts as a cancel, including taps on
                // the title area if it lies outside that container.
                if (!rect.contains(x, y)) {
                    // Integer.MAX_VALUE marks a dismissal without a choice; an item id equal to it
                    // cannot be told apart.
                    listener.onItemClick(Integer.MAX_VALUE);
                    dismiss();
                }
                break;
        }

        return true;
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.track(v);
        // The sheet is removed before the listener runs, so a show call made from inside the
        // listener inflates a fresh sheet instead of rebinding this one.
        dismiss();
        int itemId = (int) v.getTag();
        listener.onItemClick(itemId);
    }
}
