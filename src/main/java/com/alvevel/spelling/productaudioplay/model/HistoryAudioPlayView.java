/*
 * Compound player bar that inflates its layout into itself, then binds the play, previous, next
 * and subtitle-row children. Each tap is sent to the click tracker first and then forwarded to the
 * one PlayerActionListener, if one has been set. The listener is the only state the click handlers
 * share, and it may be swapped or cleared at any time. Detaching from the window cancels any
 * rotation animator the view holds.
 */
package com.alvevel.spelling.productaudioplay.model;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;

import com.alvevel.spelling.R;

/**
 * 播放器
 */
public class HistoryAudioPlayView extends RelativeLayout {
    private ImageView coverView;
    private TextView titleView;
    private TextView albumTitleView;
    private ImageView playView;
    private ImageView preView;
    private ImageView nextView;
    private View moreView;
    private ObjectAnimator rotateAnimator;
    /**
     * May be null; every click handler checks it, so taps before setListener are tracked but
     * trigger nothing.
     */
    private PlayerActionListener listener;

    public HistoryAudioPlayView(Context context) {
        super(context);
        inflateLayout();
    }

    public HistoryAudioPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public HistoryAudioPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HistoryAudioPlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout();
    }

    /**
     * All four constructors call this. Inflating with this view as the root attaches the layout's
     * children directly here, which is why the lookups in bindViews can find them; it must run
     * before bindViews.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_product_audio_play, this);
        bindViews();
    }

    private void bindViews() {
        coverView = (ImageView) findViewById(R.id.ivCover);
        titleView = (TextView) findViewById(R.id.tvTitle);
        albumTitleView = (TextView) findViewById(R.id.tvAlbumTitle);
        playView = (ImageView) findViewById(R.id.ivPlayIcon);
        preView = (ImageView) findViewById(R.id.ivPreIcon);
        nextView = (ImageView) findViewById(R.id.ivNextIcon);
        // The subtitle row is a container, not an image, so it is held as a plain View and only
        // needs a click listener.
        moreView = findViewById(R.id.rlSubTitle);
        // Listeners are attached only after every lookup has been done; a layout lacking one of
        // these ids would leave a null field and fail here.
        bindClickListeners();
    }

    private void bindClickListeners() {
        playView.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                // Tracking runs before the null check, so the tap is recorded even when no
                // listener is set.
                ClickTracker.trackClick(v);

                if (listener != null) {
                    listener.onPlayClick();
                }
            }
        });
        moreView.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);

                if (listener != null) {
                    listener.onMoreClick();
                }
            }
        });
        preView.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);

                if (listener != null) {
                    listener.onPreviousClick();
                }
            }
        });
        nextView.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);

                if (listener != null) {
                    listener.onNextClick();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator when the view leaves the window so it does not keep running against a
        // detached view.
        cancelAnimation();
    }

    /**
     * Clearing the reference after cancelling makes repeated calls harmless: the second call finds
     * null and does nothing.
     */
    public void cancelAnimation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    /**
     * Passing null turns off all four callbacks without touching the click tracking.
     */
    public void setListener(PlayerActionListener listener) {
        this.listener = listener;
    }

    public interface PlayerActionListener {
        void onPreviousClick();

        void onNextClick();

        void onMoreClick();

        void onPlayClick();
    }
}
