/*
 * Frame that hosts a two-page pager, cover first and lyrics second, from SongPagerAdapter, plus an
 * indicator row whose children mark the selected page. The current AudioItem decides whether the
 * lyric page can be reached: tapping the cover moves to it only when isShowLyric is true, and
 * starting a drag while lyrics are hidden is ended at once by feeding the pager a synthetic cancel
 * event. Child views are found in onFinishInflate, so the view works only when inflated from a
 * layout that contains these ids. Lyric-page appearances are reported through LyricListener, and
 * detaching resets the cover rotation.
 */
package com.alvevel.spelling.productaudioplay.ui;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.cydevex.ui.ViewUtils;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.productaudioplay.model.AudioItem;
import com.obvalia.statistics.UmengReporter;

/**
 * 封面 和 歌词
 */

public class SongContentViewPager extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private SongPagerAdapter adapter;
    /**
     * Null is treated the same as an item without lyrics: no tap-through and no swiping.
     */
    private AudioItem audioItem;
    private LyricListener lyricListener;
    public SongContentViewPager(Context context) {
        super(context);
    }

    public SongContentViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SongContentViewPager(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicatorLayout = (LinearLayout) findViewById(R.id.vgIndicator);
        // The view at this id is cast to ViewPagerFixed, so the layout must use that class there.
        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        setupViewPager();
    }

    private void setupViewPager() {
        adapter = new SongPagerAdapter(getContext(), new LyricSwipeListener() {
            @Override
            public void onSwipeToLyric() {
                if (audioItem != null && audioItem.isShowLyric()) {
                    // Index 1 is the lyric page in the adapter's fixed order.
                    viewPager.setCurrentItem(1, true);
                }
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Assumes indicator children are in page order: child i is selected only when page
                // i is.
                for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                    indicatorLayout.getChildAt(i).setSelected(i == position);
                }
                // Fires every time the lyric page becomes the selected page, passing the current
                // item, which may be null.
                if (position == 1 && lyricListener != null) {
                    lyricListener.onLyricPageShown(audioItem);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //当歌词为空时不可以滑动
                if (state == ViewPager.SCROLL_STATE_DRAGGING && (audioItem == null || !audioItem.isShowLyric())) {
                    long now = SystemClock.uptimeMillis();
                    MotionEvent cancel = MotionEvent.obtain(
                            now - 300, now,
                            MotionEvent.ACTION_CANCEL, 10, 10, 0);
                    viewPager.onTouchEvent(cancel);
                }
            }
        });
        // Bottom padding is 20dp in portrait and 10dp in landscape, decided once when the view is
        // inflated.
        indicatorLayout.setPadding(0, 0, 0, AndroidUtils.isPortrait(AppController.instance().getApplication()) ? AndroidUtils.dpToPx(20f, AppController.instance().getApplication()) : AndroidUtils.dpToPx(10f, AppController.instance().getApplication()));
    }

    public void setLyricEmpty(AudioItem audioItem) {
        // equals compares ids, so an empty-lyric result for an item other than the current one is
        // ignored; the report below is sent in every case.
        if (this.audioItem != null && this.audioItem.equals(audioItem)) {
            adapter.showNetError();
        }
        UmengReporter.report(ViewUtils.getActivity(this), "Ears_Playlist", "字幕页面进入");

    }

    public void setAudioItem(AudioItem audioItem) {
        this.audioItem = audioItem;
    }

    public void setLyricListener(LyricListener lyricListener) {
        this.lyricListener = lyricListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the cover rotation and zeroes its saved position, so a reattached view starts from
        // 0 degrees.
        adapter.resetCover();
    }

    public interface LyricSwipeListener {
        void onSwipeToLyric();
    }

    public interface LyricListener {
        void onLyricPageShown(AudioItem audioItem);
    }
}
