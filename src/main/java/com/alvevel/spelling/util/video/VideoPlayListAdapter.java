/*
 * Feeds the overlay's horizontal play list. Each VideoUnlockInfo becomes a row with a cover image,
 * a duration label, a lock icon when it is not unlocked, and a highlighted mask when its id equals
 * selectedId. Tapping a cover passes that row's item to OnVideoSelectListener. setItems and
 * setSelectedId both rebind every row, so a change of selection repaints the whole list.
 */
package com.alvevel.spelling.util.video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.productaudioplay.video.VideoUnlockInfo;
import com.alvevel.spelling.ui.widget.CornerImageView;

import java.util.ArrayList;

public class VideoPlayListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so the list shows nothing until setItems is called. setItems keeps the
     * caller's list itself, so later changes to it appear after the next rebind. A null list would
     * make getItemCount throw.
     */
    private ArrayList<VideoUnlockInfo> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnVideoSelectListener listener;
    private Context context;
    /**
     * Compared with each item's getVideoId in bindItem; VideoControlView never passes 0 here.
     */
    private long selectedId;

    public VideoPlayListAdapter(Context context, OnVideoSelectListener onVideoSelectListener) {
        listener = onVideoSelectListener;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(ArrayList<VideoUnlockInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedId(long videoId) {
        this.selectedId = videoId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored, and every row uses video_play_list_item.
        return inflateViewHolder(parent, viewType);
    }

    @NonNull
    public ViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.video_play_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ViewHolder.
        bindItem((ViewHolder) holder, position);
    }

    public void bindItem(@NonNull ViewHolder holder, int position) {
        final VideoUnlockInfo item = items.get(position);

        // Both branches set the background because a recycled row may still carry the other state.
        if (item.getVideoId() == selectedId) {
            holder.viewMask.setBackgroundResource(R.drawable.video_play_list_select);
        } else {
            holder.viewMask.setBackgroundResource(R.drawable.bg_black80_corner_8);
        }

        AppServices.getImageService().displayImage(item.getShareText(), holder.imgCover);
        // Clearing the bitmap on unlocked rows removes a lock icon left behind by a recycled row.
        if (!item.isUnlocked()) {
            holder.imgLock.setImageBitmap(AppServices.getImageService().loadResourceBitmap(context, R.drawable.play_list_lock_icon));
        } else {
            holder.imgLock.setImageBitmap(null);
        }
        // getUnlockTime is formatted as elapsed seconds, so 90 shows as 01:30.
        holder.textDuration.setText(DateUtils.formatElapsedTime(item.getUnlockTime()));
        // A new listener is set on each bind, so the captured item is the one now at this position
        // and not one from an earlier use of the holder.
        holder.imgCover.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.trackClick(view);
                if (listener != null) {
                    listener.onVideoSelected(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnVideoSelectListener {
        void onVideoSelected(VideoUnlockInfo videoUnlockInfo);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img_cover)
        CornerImageView imgCover;
        @BindView(R.id.text_duration)
        TextView textDuration;
        @BindView(R.id.view_mask)
        View viewMask;
        @BindView(R.id.img_lock)
        ImageView imgLock;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            // Binding above must run first so that imgCover is set. The 8dp radius is converted
            // with the application context.
            int dp8 = AndroidUtils.dpToPx(8, AppController.instance().getApplication());
            imgCover.setCornerRadii(dp8, dp8, dp8, dp8);
        }

    }

}
