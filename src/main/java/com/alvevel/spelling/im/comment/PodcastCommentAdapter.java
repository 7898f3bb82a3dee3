/*
 * Binds notice messages to rows of the comment list. The adapter keeps its own copy of the
 * manager's messages, taken at construction and again in reload, so changes in the manager appear
 * only after reload. Each row shows the peer's avatar and name, the content field of the message's
 * JSON body, a relative time, and a name color that depends on the read flag. Tapping the header
 * area reports the click, marks the message read, redraws the list after 500 ms and opens the
 * route from the JSON body.
 */
package com.alvevel.spelling.im.comment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.PictureView;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.MessageType;
import cn.weldalor.notice.NoticeManager;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.ui.widget.DrawableClickableTextView;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.TimeUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PodcastCommentAdapter extends BaseAdapter {

    final private NoticeManager manager;
    final private Context context;

    private ArrayList<ChatMessage2> items = new ArrayList<>();

    public PodcastCommentAdapter(Context context, NoticeManager chatManager) {
        manager = chatManager;
        this.context = context;
        items = new ArrayList<>(manager.getMessages());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are built only when no recycled view is given. The holder kept as the view's tag
        // saves the findViewById calls for later binds.
        if (convertView == null) {
            CommentViewHolder newHolder = new CommentViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_podcast_comment_message, null);
            newHolder.cover = (PictureView) convertView.findViewById(R.id.pvCover);
            newHolder.name = (DrawableClickableTextView) convertView.findViewById(R.id.tvName);
            newHolder.content = (TextView) convertView.findViewById(R.id.tvContent);
            newHolder.time = (TextView) convertView.findViewById(R.id.tvTime);
            newHolder.clickArea = convertView.findViewById(R.id.viewHeaderClickArea);
            newHolder.divider = convertView.findViewById(R.id.viewDivider);
            convertView.setTag(newHolder);

            // Inflating with a null parent can leave the view with no layout params, so new ones
            // are made; in both branches the row is forced to 70 dp high.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
            if (params == null) {
                params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        AndroidUtils.dpToPx(70, context));
            } else {
                params.height = AndroidUtils.dpToPx(70, context);
            }
            convertView.setLayoutParams(params);
        }

        final CommentViewHolder holder = (CommentViewHolder) convertView.getTag();
        final ChatMessage2 chatMessage = (ChatMessage2) getItem(position);
        holder.cover.setData(chatMessage.getPeer().getPicture(context));

        // This tracking-only listener stays in place only if the content fails to parse; otherwise
        // the listener set below replaces it.
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackViewClick(v);
            }
        });
        holder.name.setText(chatMessage.getPeer().getDisplayName());
        try {
            // The content is a JSON string whose content field is shown and whose route field is
            // used on click; a body that is not JSON goes to the catch.
            final JSONObject jsonObject = new JSONObject(chatMessage.getContent());
            holder.content.setText(jsonObject.optString("content"));
            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackViewClick(v);
                    if (chatMessage.getMessageType() == MessageType.kFollowMessage) {
                    } else if (chatMessage.getMessageType() == MessageType.kReadingProductLike){
                    } else if (chatMessage.getMessageType() == MessageType.kGeneralComment) {
                    } else if (chatMessage.getMessageType() == MessageType.kReadingNewProductRemind) {
                    } else if (chatMessage.getMessageType() == MessageType.kFriendsBeVipNotice) {
                    }
                }
            });
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackViewClick(v);
                    onMessageClicked(holder.clickArea, chatMessage, jsonObject);
                }
            });
        } catch (JSONException e) {
            // Clearing the listener keeps a recycled row from reusing the previous message's click
            // handler.
            holder.content.setText("");
            holder.clickArea.setOnClickListener(null);
            e.printStackTrace();
        }
        holder.time.setText(TimeUtils.formatRelativeTime(chatMessage.getCreateTime()));

        // Only the last row shows its divider; with five items, only position 4 does.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        // Read and unread messages use two different name colors.
        if (chatMessage.isVoiceRead()) {
            holder.name.setTextColor(context.getResources().getColor(R.color.text_color_92));
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.text_color_22));
        }
        // Cleared on each bind so a recycled view carries no drawable click handler.
        holder.name.setDrawableClickListener(null);
        return convertView;
    }

    /**
     * Replaces the copy with a fresh one from the manager and redraws the list.
     */
    public void reload() {
        items = new ArrayList<>(manager.getMessages());
        this.notifyDataSetChanged();
    }


    class CommentViewHolder {
        public PictureView cover;
        public DrawableClickableTextView name;
        public TextView content;
        public TextView time;
        public View clickArea;
        public View divider;
    }

    /**
     * The context is cast to Activity for routing, so the adapter must be built with an activity,
     * as PodcastCommentActivity does.
     */
    private void onMessageClicked(View view, final ChatMessage2 message,
                                  final JSONObject extend) {

        // The report event name depends on whether the current user is a servicer.
        if (AppController.isServicer()) {
            UmengReporter.report(context, "podcast_comment_servicer", "点击评论提醒");
        } else {
            UmengReporter.report(context, "podcast_comment_customer", "点击评论提醒");
        }

        manager.markRead(message);
        // After markRead the rows are rebound with a 500 ms delay, so the name color can follow
        // the new read state.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 500);


        // Nothing is opened when the body has no route.
        String route = extend.optString("route");
        if (route != null && route.length() > 0) {
            Router.getInstance().open((Activity) context, route);
        }
    }
}
