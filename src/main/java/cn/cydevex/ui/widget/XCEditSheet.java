/*
 * Shows a list of actions as a full-screen overlay added to the root activity's content container,
 * and finds it again by a fixed view id. show builds the view only when no view with that id is
 * present, so a call while a sheet is showing does nothing, not even update the title or the
 * items. Each row carries its item id as the view tag; tapping a row removes the overlay and then
 * reports that id to the listener. A down touch outside the action container also removes the
 * sheet, and every touch is consumed, so views underneath never receive one.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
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
import cn.cydevex.ui.ViewUtils;

import com.obvalia.utils.Logger;

import java.util.ArrayList;

public class XCEditSheet extends FrameLayout implements View.OnClickListener{

    /**
     * Holds one action. iconRes stays 0 with the two-argument constructor, and addItemViews shows
     * an icon only when the value is above 0.
     */
    public static class SheetItem{
        int itemId;
        String label;
        int iconRes;

        public SheetItem(int itemId, String label) {
            this.itemId = itemId;
            this.label = label;
        }

        public SheetItem(int itemId, int iconRes, String label){
            this.itemId = itemId;
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    public static interface OnItemClickListener{
        void onItemClick(int actionId);
    }

    /**
     * Shows the sheet with its own background (showBK true).
     */
    public static void show(Activity context, CharSequence title,
                            ArrayList<SheetItem> items, OnItemClickListener listener){
        show(context, title, items, listener, true);
    }

    public static void show(Activity context, CharSequence title,
                            ArrayList<SheetItem> items, OnItemClickListener listener, boolean showBK){
        // Callers may pass a nested activity. The sheet is always attached to, and looked up in,
        // the root activity's container, and show and dismiss both resolve it the same way.
        context = ViewUtils.getRootActivity(context);
        ViewGroup rootView = ViewUtils.getRootContainer(context);
        // Without a container the call only logs, and the listener is never called.
        if (rootView == null){
            Logger.error("getRootView failed: " + context.getLocalClassName());
            return;
        }

        // When a sheet is already present, this call's title, items and listener are ignored.
        XCEditSheet v = findSheet(context);
        if (v == null){
            v = new XCEditSheet(context, title, items, listener, showBK);
            v.attach();
        }
    }

    /**
     * Returns true only when a sheet was found and removed, so the caller can tell whether
     * anything was closed.
     */
    public static boolean dismiss(Activity context){
        context = ViewUtils.getRootActivity(context);
        boolean isShow = false;
        XCEditSheet view = findSheet(context);
        if (view != null){
            isShow = true;
            view.detach();
        }

        return isShow;
    }

    private ViewGroup actionContainer;
    private View sheetView;
    private Activity activity;
    private boolean showing = false;
    private OnItemClickListener listener;

    private XCEditSheet(Activity context, CharSequence title,
                        ArrayList<SheetItem> items, OnItemClickListener listener, boolean showBK){
        super(context);

        this.activity = context;
        this.listener = listener;
        // findSheet locates the overlay by this id alone.
        setId(AppResources.IdRes.viewEditSheet);
        initViews(context, title, items, showBK);
    }

    private static XCEditSheet findSheet(Activity context){
        ViewGroup rootView = ViewUtils.getRootContainer(context);
        // Returns null when the container is missing or holds no view with the sheet id.
        return (XCEditSheet)(rootView == null ? null : rootView.findViewById(AppResources.IdRes.viewEditSheet));
    }

    /**
     * The overlay fills the container, so it also receives touches outside the visible sheet.
     */
    private void attach(){
        ViewGroup rootView = ViewUtils.getRootContainer(activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        rootView.addView(this);
    }

    /**
     * Removing the view from the container is what makes findSheet return null again; no other
     * shown state is kept.
     */
    private void detach(){
        ViewGroup rootView = ViewUtils.getRootContainer(activity);
        rootView.removeView(this);
    }

    private void initViews(Activity context, CharSequence title,
                           ArrayList<SheetItem> items, boolean showBK){
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent, so layout attributes on its root are not applied.
        sheetView = inflater.inflate(AppResources.LayoutRes.view_edit_sheet, null);
        addView(sheetView);
        // These ids are looked up inside this frame, so they must exist in the inflated layout.
        actionContainer = (ViewGroup)findViewById(AppResources.IdRes.vgActionContainer);
        TextView tvTitle = (TextView)findViewById(AppResources.IdRes.tvTitle);
        // A null or empty title hides both the title text and its divider.
        if (TextUtils.isEmpty(title)){
            tvTitle.setVisibility(GONE);
            ((View)findViewById(AppResources.IdRes.vTitleDivider)).setVisibility(GONE);
        }
        else{
            tvTitle.setText(title);
        }

        addItemViews(inflater, items);

        // When showBK is false, the sheet's background is cleared and the mask view is made
        // visible instead.
        if(!showBK){
            sheetView.setBackgroundResource(0);
            View vMask = findViewById(AppResources.IdRes.vMask);
            vMask.setVisibility(VISIBLE);
        }
    }

    private void addItemViews(LayoutInflater inflater, ArrayList<SheetItem> items){
        View item = null;
        // Each row gets the item id as its tag and this frame as its click listener; onClick reads
        // the tag back.
        for (SheetItem i : items){
            item = inflater.inflate(AppResources.LayoutRes.view_edit_sheet_item, null);
            item.setTag(i.itemId);
            item.setOnClickListener(this);
            if(i.iconRes > 0){
                ImageView iv = (ImageView)item.findViewById(AppResources.IdRes.ivIcon);
                iv.setImageResource(i.iconRes);
                iv.setVisibility(VISIBLE);
            }

            TextView tv = (TextView)item.findViewById(AppResources.IdRes.tvItem);
            tv.setText(i.label);

            actionContainer.addView(item);
        }

        // After the loop, item is the last row, and its divider is hidden. With an empty list item
        // stays null and nothing is hidden.
        if (item != null){
            View divider = item.findViewById(AppResources.IdRes.dividerLine);
            divider.setVisibility(GONE);
        }
    }


    /**
     * A down touch is compared in raw coordinates with the action container's global visible rect,
     * and a touch outside it removes the sheet. Returning true for every event keeps touches from
     * reaching the views beneath the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN){
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();
            Rect frame = new Rect();
            actionContainer.getGlobalVisibleRect(frame);
            if (!frame.contains(x, y)){
                detach();
            }
        }

        return true;
    }

    @Override
    @AutoClick
    public void onClick(View view) {
        // The sheet is removed before the listener runs, so the listener can show a new sheet. The
        // listener must not be null.
        ClickTracker.track(view);
        detach();
        // The tag was stored as an int item id and autoboxed, so it unboxes back to that id.
        int action = (Integer) view.getTag();
        listener.onItemClick(action);
    }
}
