/*
 * Pager adapter with two fixed pages: a framed cover image at position 0 and a scrollable lyric
 * text at position 1. It keeps the most recently created cover and lyric views so the owner can
 * rotate the cover and put error text in the lyrics. Rotation state lives in rotating and
 * animationTime, not in the animator, so pausing, resuming and recreating the cover continue from
 * the same angle. getItemPosition returns POSITION_NONE, so a data-set change rebuilds both pages.
 */
package com.alvevel.spelling.productaudioplay.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;

public class SongPagerAdapter extends PagerAdapter {
    private final Context context;
    private ImageView coverView;
    /**
     * Called when the cover is tapped; it may be null and is checked before use.
     */
    private final SongContentViewPager.LyricSwipeListener callback;
    private ObjectAnimator rotateAnimator;
    /**
     * Desired rotation state; it is stored even while no cover exists so that it applies once one
     * is created.
     */
    private boolean rotating = false;
    private TextView lyricView;
    /**
     * Saved animator play time in ms; with 20000ms per turn, 5000 means the cover was paused at 90
     * degrees.
     */
    private long animationTime;

    public SongPagerAdapter(Context context, SongContentViewPager.LyricSwipeListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Does nothing before the lyric page has been created.
     */
    public void showNetError() {
        if (lyricView != null) {
            lyricView.setText(context.getString(R.string.net_err));
        }
    }

    /**
     * setRotating(false) first saves the play time; zeroing it afterwards makes the next start
     * begin at 0 degrees, and setRotation(0) sets the idle view upright.
     */
    public void resetCover() {
        if (coverView != null) {
            setRotating(false);
            animationTime = 0;
            coverView.setRotation(0);
        }
    }

    /**
     * A new animator is built only when none exists, so calling with true twice does not restart
     * the rotation; it runs linearly from 0 to 360 every 20s and repeats without end.
     */
    public void setRotating(boolean rotating) {
        this.rotating = rotating;
        if (coverView != null) {
            if (rotating) {
                if (rotateAnimator == null) {
                    rotateAnimator = ObjectAnimator.ofFloat(coverView, "rotation", 0, 360);
                    rotateAnimator.setDuration(20000);
                    rotateAnimator.setInterpolator(new LinearInterpolator());
                    rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    rotateAnimator.start();
                    // Seeking after start resumes at the saved angle, e.g. 5000ms puts the cover
                    // at 90 degrees.
                    rotateAnimator.setCurrentPlayTime(animationTime);
                }
            } else {
                if (rotateAnimator != null) {
                    // The position is saved before cancel so the next start can resume from it.
                    animationTime = rotateAnimator.getCurrentPlayTime();
                    rotateAnimator.cancel();
                    rotateAnimator = null;
                }

            }
        }
    }

    @Override
    public int getCount() {
        // Always two pages: 0 is the cover and 1 is the lyrics.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page view is its own key, as instantiateItem returns the view it adds.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // 强迫children全部刷新
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position == 0) {
            view = createCoverView();
            view.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);

                    if (callback != null) {
                        callback.onSwipeToLyric();
                    }
                }
            });
            // The old animator still turns the previous cover; drop it so the new cover gets one.
            boolean wasRotating = rotating;
            // Stopping first records the old animator's play time in animationTime, so the restart
            // on the new cover keeps the same angle.
            setRotating(false);
            setRotating(wasRotating);
        } else {
            view = createLyricView(container);
        }
        // The container is given the page here, and the same view is returned as its key.
        container.addView(view);
        return view;
    }

    private View createCoverView() {

        // Each call replaces the field, so later rotation and reset calls act only on the newest
        // cover.
        coverView = new ImageView(context);
        int pad = AndroidUtils.dpToPx(10f, context);
        coverView.setPadding(pad, pad, pad, pad);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundResource(R.drawable.bg_round_black);
        int maxHeight = 240;
        // Sizes are worked in dp, with 240dp of screen height reserved. On a 640 x 360dp screen
        // contentHeight is 400; the cover is min(292, 288) = 288, the leftover 112, the top margin
        // 112 * 2/5 = 44.8dp and the view 268dp square.
        int contentHeight = (int) AndroidUtils.pxToDp(AndroidUtils.getScreenHeight(context), context) - maxHeight;
        int coverSize = Math.min((int) (contentHeight * 0.73170733f), (int) ((int) AndroidUtils.pxToDp(AndroidUtils.getScreenWidth(context), context) * 0.8f));
        // Clamped so short screens get a zero top margin instead of a negative one.
        contentHeight = contentHeight - coverSize < 0 ? 0 : contentHeight - coverSize;
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        coverParams.height = AndroidUtils.dpToPx(coverSize - 20, context);
        coverParams.width = AndroidUtils.dpToPx(coverSize - 20, context);
        coverParams.topMargin = AndroidUtils.dpToPx(contentHeight * 2 / 5f, context);
        coverParams.gravity = Gravity.CENTER_HORIZONTAL;
        coverView.setLayoutParams(coverParams);
        FrameLayout coverFrame = new FrameLayout(context);
        // The frame fills the page, so horizontal centering is measured against the full page
        // width.
        coverFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverFrame.addView(coverView);
        return coverFrame;
    }

    private View createLyricView(ViewGroup container) {
        // attachToRoot is false because instantiateItem adds the view to the container itself.
        lyricView = (TextView) LayoutInflater.from(context).inflate(R.layout.textview_with_scrollbar, container, false);
        lyricView.setTextColor(0xffffffff);
        lyricView.setTextSize(15);
        // Adds 16dp of extra line spacing with a multiplier of 1.
        lyricView.setLineSpacing(AndroidUtils.dpToPx(16f, context), 1);
        lyricView.setGravity(Gravity.CENTER);
        // Lets the TextView scroll long lyrics by itself, without a scroll container around it.
        lyricView.setMovementMethod(ScrollingMovementMethod.getInstance());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lyricView.setLayoutParams(params);
        int pad = AndroidUtils.dpToPx(20f, context);
        lyricView.setPadding(pad, AndroidUtils.dpToPx(35f, context), pad, AndroidUtils.dpToPx(45f, context));
        return lyricView;
    }
}
