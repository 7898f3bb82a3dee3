/*
 * Overlay panel that shows a scrolling list of appended log lines. One button empties the list,
 * and another removes the panel from its parent. show() creates the panel and attaches it to an
 * activity's decor view along the bottom. appendLog and clear change the list the adapter reads,
 * then notify the adapter so rows redraw.
 */
package cn.cydevex.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import com.obvalia.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class DebugPanel extends FrameLayout {
    private Button clearButton;
    private Button closeButton;
    private ListView listView;
    private LogAdapter adapter;
    /**
     * Shared by reference with LogAdapter, so changes here are what the list renders once
     * notifyDataSetChanged runs.
     */
    private List<String> logs = new ArrayList<String>();

    public DebugPanel(Context context) {
        super(context);
        initViews();
    }

    public DebugPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DebugPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public static DebugPanel show(Context context) {
        DebugPanel overlay = new DebugPanel(context);
        // Requires an Activity context; the decor view is cast to FrameLayout so the panel can be
        // placed with FrameLayout gravity.
        FrameLayout decorView = (FrameLayout)((Activity)context).getWindow().getDecorView();

        // Fixed 300dp height, converted to pixels by DeviceUtils; BOTTOM gravity keeps the panel
        // along the lower edge of the window.
        int height = DeviceUtils.dpToPx(300.0F, context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.gravity = Gravity.BOTTOM;
        decorView.addView(overlay, lp);
        return overlay;
    }

    private void initViews() {
        Context ctx = getContext();
        listView = new ListView(ctx);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        adapter = new LogAdapter(logs);
        listView.setAdapter(adapter);
        // The list is added first and the buttons after it, so the buttons draw over the list's
        // top-right and bottom-right corners.
        addView(listView, lp);

        clearButton = new Button(ctx);
        clearButton.setText("清除");
        clearButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.track(v);
                clear();
            }
        });
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(clearButton, lp2);

        closeButton = new Button(ctx);
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(closeButton, lp3);
        closeButton.setText("关闭");
        closeButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                // Takes the panel out of its parent, which is the decor view when show() added it;
                // a later show() builds a new panel with an empty log.
                ClickTracker.track(v);
                ((ViewGroup)getParent()).removeView(DebugPanel.this);
            }
        });

        // ARGB 0x22FFFFFF is white at alpha 0x22, about 13% opaque, so the page underneath stays
        // visible where no rows are drawn.
        setBackgroundColor(0x22FFFFFF);
    }

    /**
     * Mutates the adapter's list and notifies it, so call this on the UI thread; lines stay until
     * clear() runs.
     */
    public void appendLog(String log) {
        logs.add(log);
        Log.d("DebugPanel", "appendLog: " + log);
        adapter.notifyDataSetChanged();
    }

    public void clear() {
        logs.clear();
        adapter.notifyDataSetChanged();
    }

    private static class LogAdapter extends BaseAdapter {
        private List<String> items;

        public LogAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            Log.d("DebugPanel", "getCount");
            // Tolerates a null list, though the panel always passes its own non-null list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView tv;
            // Builds a TextView only when no recycled view is passed in; a recycled one just gets
            // new text.
            if (view == null) {
                tv = new TextView(viewGroup.getContext());
                tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                int pdl = DeviceUtils.dpToPx(10.0F, viewGroup.getContext());
                // The 80dp right padding leaves a strip on the right where the two buttons sit
                // over the list.
                int pdr = DeviceUtils.dpToPx(80.0F, viewGroup.getContext());
                tv.setTextColor(Color.BLACK);
                tv.setBackgroundColor(Color.WHITE);
                tv.setPadding(pdl, pdl, pdr, pdl);
            } else {
                tv = (TextView)view;
            }
            tv.setText(items.get(i));
            return tv;
        }
    }
}
