/*
 * Builds a playback control overlay with close and play/pause buttons, elapsed and total time
 * labels, a draggable progress bar and a horizontal play list. User input leaves through
 * OnActionListener and the video-select listener, and the owner pushes state in with
 * setPlayStatus, setSelectedId and refreshPlayList. Every interaction shows the overlay again and
 * restarts a three-second timer whose hideRunnable hides it, but only while playStatus says the
 * video is playing. The pendingShow flag makes the first playing status after resetPendingShow
 * hide the controls at once. The play list exists only after setOnVideoSelectListener has run, so
 * the list methods do nothing before that.
 */
package com.alvevel.spelling.util.video;

import android.content.Context;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.util.ScrollSpeedLinearLayoutManager;
import com.alvevel.spelling.ui.widget.PlayProgressView;

public class VideoControlView extends ConstraintLayout {

    @BindView(R.id.img_close)
    ImageView imgClose;
    @BindView(R.id.img_pauseOrPlay)
    ImageView imgPauseOrPlay;
    @BindView(R.id.text_current)
    TextView textCurrent;
    @BindView(R.id.text_duration)
    TextView textDuration;
    @BindView(R.id.pv_progress)
    PlayProgressView pvProgress;
    @BindView(R.id.vg_play_list)
    RecyclerView vgPlayList;

    /**
     * Receives close, seek, play/pause and end-of-list events. Every use checks it for null, so
     * events are dropped until it is set.
     */
    private OnActionListener actionListener;
    /**
     * Holds the last status from setPlayStatus, and its playing flag decides whether a non-forced
     * hide may hide the overlay. It starts as a default PlayStatus, which is not playing.
     */
    private PlayStatus playStatus = new PlayStatus();
    /**
     * Stays null until setOnVideoSelectListener builds the list, so setSelectedId and
     * refreshPlayList are no-ops before that.
     */
    private VideoPlayListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private VideoPlayListAdapter.OnVideoSelectListener videoSelectListener;

    /**
     * When true, the next playing status hides the controls immediately. It is cleared once that
     * happens and set again by resetPendingShow.
     */
    private boolean pendingShow = true;

    public VideoControlView(Context context) {
        super(context);
    }

    public VideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views come from view_video_control inflated into this layout. Binding must
        // follow the inflate because it looks the views up by id among those children.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_video_control, this, true);
        ButterKnife.bind(this, this);
        PlayProgressView.PlayProgressConfig progressConfig = new PlayProgressView.PlayProgressConfig();
        progressConfig.color = ContextCompat.getColor(getContext(), R.color.poster_blue);
        progressConfig.icon = ContextCompat.getDrawable(getContext(), R.drawable.video_play_node);
        pvProgress.setConfig(progressConfig);
        // Each drag event shows the controls and restarts the hide timer, so they stay up during a
        // drag. Only the drag end reports the fraction to the listener as a seek.
        pvProgress.setOnDragProgressListener(new PlayProgressView.DragListener() {
            @Override
            public void onDragging() {
                setControlsShown(true, false);
            }

            @Override
            public void onDragEnd(float progress) {
                if (actionListener != null) {
                    actionListener.onSeek(progress);
                }
                setControlsShown(true, false);
            }
        });
        imgClose.setImageBitmap(AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.video_close_icon));
    }

    @OnClick({R.id.img_close, R.id.img_pauseOrPlay})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                if (actionListener != null) {
                    actionListener.onClose();
                }
                break;
            case R.id.img_pauseOrPlay:
                if (actionListener != null) {
                    actionListener.onPlayPause();
                }
                // Play/pause also keeps the overlay up for another three seconds, while close
                // leaves visibility alone.
                setControlsShown(true, false);
                break;
        }
    }

    public void setPlayStatus(PlayStatus status) {
        // imgClose is null until onFinishInflate has bound the views, so statuses that arrive
        // earlier are ignored and playStatus keeps its old value.
        if (imgClose == null || status == null) {
            return;
        }
        playStatus = status;
        if (playStatus.playing) {
            // Trace after resetPendingShow: setControlsShown(false, true) reaches
            // updateControlsVisibility, whose first test fails. Because playStatus.playing is now
            // true, the overlay is hidden at once.
            if (pendingShow) {
                setControlsShown(false, true);
                pendingShow = false;
            }
            imgPauseOrPlay.setImageBitmap(AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.video_play_icon));
        } else {
            imgPauseOrPlay.setImageBitmap(AppServices.getImageService().loadResourceBitmap(getContext(), R.drawable.video_pause_icon));
            // Showing the controls posts hideRunnable, and the removeCallbacks right after cancels
            // that post, so no hide is pending while paused.
            setControlsShown(true, false);
            removeCallbacks(hideRunnable);
        }
        // formatElapsedTime takes seconds, so position and duration are read as seconds: 75
        // becomes 01:15.
        textCurrent.setText(DateUtils.formatElapsedTime(status.position));
        textDuration.setText(DateUtils.formatElapsedTime(status.duration));
        // A zero duration would make the division NaN or infinite, so the bar is set to 0 instead.
        // Otherwise 30 of 120 gives 0.25.
        if (status.duration == 0) {
            pvProgress.setProgress(0);
        } else {
            pvProgress.setProgress(status.position * 1.f / status.duration);
        }
    }

    /**
     * It is posted with a three-second delay on each show and calls setControlsShown(false,
     * false), which hides the overlay only while playing.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setControlsShown(false, false);
        }
    };

    public void setControlsShown(boolean shown, boolean immediately){
        updateControlsVisibility(shown, immediately, false);
    }

    // Shows the controls and schedules auto-hide, or hides them while playing or when forced.
    public void updateControlsVisibility(boolean isVisible, boolean immediately, boolean force) {
        // && binds tighter than ||, so the view is shown when asked, or when a non-immediate call
        // finds it already INVISIBLE. That makes forceHideControls a toggle: an invisible overlay
        // becomes visible, and a visible one is hidden through force. Each show cancels and
        // reposts hideRunnable, so only the timer from the last interaction counts.
        if (isVisible || !immediately && this.getVisibility() == View.INVISIBLE) {
            this.setVisibility(VISIBLE);
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, 3000);
        } else if (playStatus.playing || force) {
            removeCallbacks(hideRunnable);
            setVisibility(INVISIBLE);
        }
    }

    public void resetPendingShow() {
        pendingShow = true;
    }

    public void setSelectedId(long selectedId) {
        // An id of 0 is skipped, which leaves the previous selection highlighted.
        if (adapter != null && selectedId != 0) {
            adapter.setSelectedId(selectedId);
        }
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void forceHideControls() {
        updateControlsVisibility(false, false, true);
    }

    public void refreshPlayList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnVideoSelectListener(VideoPlayListAdapter.OnVideoSelectListener videoSelectListener) {
        this.videoSelectListener = videoSelectListener;
        // The play list's adapter takes the listener, so the list is set up once it is known.
        setRecyclerView(0);
    }

    private void setRecyclerView(int selectPosition) {
        // A new adapter is built from the current videoSelectListener, so nothing set on an
        // earlier adapter, such as selectedId, carries over.
        adapter = new VideoPlayListAdapter(getContext(), videoSelectListener);
        layoutManager = new ScrollSpeedLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vgPlayList.setLayoutManager(layoutManager);
        vgPlayList.setAdapter(adapter);
        vgPlayList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The check runs only when a drag starts: if the last row is already visible at
                // that moment, the listener is asked for more items.
                if (newState == 1) {//拖动时
                    if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                        if (actionListener != null) {
                            actionListener.onPlayListEnd();
                        }
                    }
                }
                // Any scroll state change or movement keeps the overlay up and restarts its timer.
                setControlsShown(true, false);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setControlsShown(true, false);
            }
        });

        vgPlayList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every row except the first gets a 20dp left gap, which spaces the rows without a
                // leading margin. getChildAdapterPosition returns NO_POSITION (-1) for views being
                // removed, and those get the gap too.
                int dp16 = AndroidUtils.dpToPx(20, getContext());
                int pos = parent.getChildAdapterPosition(view);
                if (pos != 0) {
                    outRect.left = dp16;
                }
            }
        });
        // Scrolls so that the row at selectPosition sits flush with the start; the only caller
        // here passes 0.
        layoutManager.scrollToPositionWithOffset(selectPosition, 0);
    }

    public interface OnActionListener {
        void onClose();

        void onSeek(float precent);

        void onPlayPause();

        void onPlayListEnd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending hide so that hideRunnable does not run after the view has left the
        // window.
        removeCallbacks(hideRunnable);
    }

    /**
     * A snapshot pushed in from the player. position and duration are in seconds, the unit
     * formatElapsedTime expects.
     */
    public static class PlayStatus {
        public boolean playing;
        public int duration;
        public int position;
    }
}
