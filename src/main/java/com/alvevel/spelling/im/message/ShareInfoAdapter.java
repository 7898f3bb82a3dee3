/*
 * Backs a list of chat conversations that can be narrowed by keyword: each row shows the chat's
 * profile picture and summary, and tapping a row opens that chat and closes the hosting screen.
 * The constructor keeps the given list as the visible rows and a copy as the full set. filter
 * rebuilds the visible list from that copy and calls notifyDataSetChanged, so getCount, getItem,
 * getItemId and getView read whatever list filter last chose. The context must be an Activity,
 * because the click handler casts it in order to finish it.
 */
package com.alvevel.spelling.im.message;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.PictureView;
import cn.weldalor.chat.ChatMessage;

import com.alvevel.spelling.R;
import com.alvevel.spelling.im.message.chat.ChatActivity;
import com.alvevel.spelling.im.message.chat.ChatState;
import com.obvalia.statistics.UmengReporter;

import java.util.ArrayList;

class ShareInfoAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Rows currently shown; filter replaces this reference with another list and never edits it in
     * place.
     */
    private ArrayList<ChatMessage> items;
    /**
     * Unfiltered snapshot taken in the constructor; each filter pass starts from it, so changing
     * or shortening the keyword never loses rows.
     */
    private ArrayList<ChatMessage> allItems;


    /**
     * @param context the context
     * @param items chats to show
     */
    public ShareInfoAdapter(final Context context, ArrayList<ChatMessage> items) {
        super();
        this.context = context;
        this.items = items;

        allItems = new ArrayList<>(items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reads as zero rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are chat ids, so an id stays tied to its chat when filtering drops rows around
        // it.
        return items.get(position).getChatId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated row looks up its child views; a recycled row reuses the holder
        // stored in its tag.
        if (null == v) {
            holder = new ViewHolder();

            v = inflater.inflate(R.layout.view_item_share_info, null);
            holder.cover = v.findViewById(R.id.pvCover);
            holder.nameText = v.findViewById(R.id.tvName);
            holder.clickArea = v.findViewById(R.id.vgClickArea);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final ChatMessage message = items.get(position);
        holder.cover.setData(message.getProfile(context));
        holder.nameText.setText(message.getSummary(context));
        // A new listener is set on every bind so the click captures this row's message, not the
        // one a recycled view showed before.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackViewClick(v);

                UmengReporter.report(context, "Msg_List", "点击搜索结果");
                // redirectToCustomerService may start the customer-service screen instead of
                // ChatActivity, or nothing at all; this screen is finished afterwards in every
                // case.
                ChatState state = new ChatState(message);
                ChatActivity.redirectToCustomerService(context, state);
                ((Activity)context).finish();
            }
        });
        return v;
    }

    /**
     * 过滤数据
     *
     * @param text 关键字
     */
    public void filter(String text) {
        // If no snapshot exists, the current rows become the snapshot.
        if (null == allItems) {
            allItems = new ArrayList<>(items);
        }

        // Null or empty text restores every row.
        if (TextUtils.isEmpty(text)) {
            items = allItems;
        } else {
            text = text.toLowerCase();
            final int count = allItems.size();
            ArrayList<ChatMessage> filterList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ChatMessage value = allItems.get(i);
                // Matching ignores case; a null summary becomes empty text, which can never match
                // a non-empty keyword.
                String valueText = null == value.getSummary(context) ? "" : value.getSummary(context).toLowerCase();
                // A row matches when the whole summary or any space-separated word starts with the
                // keyword, e.g. "jo" keeps "John Smith" and "Ann Jones" but drops "Major"; the
                // break keeps a row from being added twice.
                if (valueText.startsWith(text)) {
                    filterList.add(value);
                } else {
                    final String[] words = valueText.split(" ");

                    for (String word : words) {
                        if (word.startsWith(text)) {
                            filterList.add(value);
                            break;
                        }
                    }
                }
            }
            items = filterList;
        }

        notifyDataSetChanged();
    }

    public class ViewHolder {
        public PictureView cover;
        public TextView nameText;
        public View clickArea;
    }
}
