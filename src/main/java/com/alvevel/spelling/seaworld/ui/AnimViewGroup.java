/*
 * A RelativeLayout that shows up to eight fish ImageViews, each animated by a FishRunnable slot
 * that carries the child index it drives. populateFish adds the missing views and slots, then
 * restartFish cancels everything and posts the slots one page delay apart. Each run takes the next
 * commodity from FishManager, sizes the view through padding, builds the animator, loads the
 * picture, mirrors it when its facing differs from the swim direction, and only then starts. When
 * a run ends or its image fails, the slot posts itself again after a random delay. cancelAll,
 * pauseAll and resumeAll act on the animator each slot last stored, and detaching cancels
 * everything.
 */
package com.alvevel.spelling.seaworld.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageService;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.ObservableScrollView;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.seaworld.animation.FishManager;
import com.alvevel.spelling.user.achievement.data.CommodityInfo;
import com.alvevel.spelling.user.achievement.ui.CommodityTopicListActivity;
import com.alvevel.spelling.util.Dimens;
import com.obvalia.statistics.UmengReporter;

import java.util.ArrayList;
import java.util.List;

public class AnimViewGroup extends RelativeLayout implements ObservableScrollView.ScrollViewListener {

    /**
     * scheduleFish looks slots up by the same index that each FishRunnable uses for getChildAt.
     */
    private final List<FishRunnable> fishRunnables = new ArrayList<>();

    public AnimViewGroup(Context context) {
        super(context);
    }

    public AnimViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fish priced above 1000 get a random 70–100dp, the others 50–80dp. The size is drawn again on
     * every run.
     */
    private int fishSize(CommodityInfo info) {
        return info.getRawPrice() > 1000 ? AndroidUtils.dpToPx((float) (70+Math.random()*30), AppController.instance().getApplication())
            : AndroidUtils.dpToPx(50 + (float) (Math.random()*30), AppController.instance().getApplication());
    }

    public void populateFish() {
        // Capped at 8. Only indices from the current child count upward are added, so with 5
        // commodities and 3 children only 3 and 4 are created and repeated calls add nothing
        // twice.
        int population = Math.min(8, FishManager.getInstance().getCount());
        final int childCount = getChildCount();
        for (int i = childCount; i < population; i++) {
            // Every fish sits in a fixed 150dp frame, and startFish shrinks the visible image with
            // padding.
            LayoutParams layoutParams = new LayoutParams(AndroidUtils.dpToPx(150, getContext()), AndroidUtils.dpToPx(150, getContext()));
            final ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(layoutParams);
            imageView.setVisibility(View.GONE);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.track(v);
                    // The tag is set only when startFish runs, so a click before the first run
                    // does nothing.
                    if (imageView.getTag()instanceof CommodityInfo) {
                        UmengReporter.report(getContext(),"Main_Page","首页鱼点击");
                        CommodityInfo crtCommodityInfo = (CommodityInfo) imageView.getTag();
                        CommodityTopicListActivity.start(getContext(), AppServices.getAccountManager().getUserId(), 0);
                        com.alvevel.spelling.util.tracking.ClickTracker.trackViewClick(AnimViewGroup.this, "点击游动小鱼");
                    }
                }
            });
            addView(imageView);
            FishRunnable fishRunnable = new FishRunnable(i);
            fishRunnables.add(fishRunnable);
        }
        // Restarts all slots even when no new views were added.
        restartFish();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private int viewHeight;

    /**
     * Returns null when there is no child at the index or the list is empty. Nothing reschedules
     * such a slot until the next restartFish.
     */
    private Animator startFish(final int index) {
        Animator animatorSet = null;
        Dimens.screenSize.refresh();
        final ImageView imageView = (ImageView)getChildAt(index);
        if ((null == imageView) || (FishManager.getInstance().getCount() == 0)) {
            return animatorSet;
        }

        CommodityInfo nextCommodityInfo = FishManager.getInstance().nextCommodity();
        imageView.setTag(nextCommodityInfo);
        int size = fishSize(nextCommodityInfo);
        // Example: a 150dp frame and an 80dp fish give 35dp of padding on each side, and
        // CENTER_INSIDE fits the image into the remaining 80dp box.
        int offset = (AndroidUtils.dpToPx(150, getContext()) - size)/2;
        imageView.setPadding(offset, offset, offset, offset);

        final boolean left2Right = Math.random() > 0.5;
        final CommodityInfo info = nextCommodityInfo;

        this.viewHeight = getHeight();
        // The commodity's direction is passed as distance, so only direction 0 adds rotation.
        final Animator animator = FishManager.getInstance().createFishAnimator(imageView, this.viewHeight, getWidth(), 150, info.getDirection(), left2Right);

        // When the run ends, the view is hidden, its bitmap dropped, and the same slot scheduled
        // again, unless the run was cancelled (cancelAll, from a restart or the page's end).
        animator.addListener(new AnimatorListenerAdapter() {
            // onAnimationCancel is called before onAnimationEnd, so this flag stops a cancelled
            // run from rescheduling its slot.
            private boolean cancelled;

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Hidden and emptied so the next run starts blank until its own image loads.
                imageView.setVisibility(View.GONE);
                imageView.setImageBitmap(null);

                if (!cancelled) {
                    scheduleFish(index);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                imageView.setVisibility(View.GONE);
                imageView.setImageBitmap(null);
            }
        });

        // The animator starts only after the image has loaded, and after mirroring when that is
        // needed, so a view never swims without a picture.
        AppServices.getImageService().displayImage(info.getPictureOnUrl(), imageView, new ImageService.LoadCallback() {
            @Override
            public void onLoadComplete(boolean succeed, Bitmap bmp, String url) {
                // On a failed load the slot is retried later and this animator is never started.
                if (!succeed || (null == bmp)) {
                    scheduleFish(index);
                    return;
                }
                // the bitmap is transformed when its direction does not match the swim direction
                if ((left2Right && info.getDirection() == 1) || (!left2Right && info.getDirection() == 2)) {
                    FishManager.getInstance().processBitmap(bmp, new FishManager.BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bmp) {
                            if (null != bmp) {
                                imageView.setImageBitmap(bmp);
                                animator.start();
                            } else {
                                scheduleFish(index);
                            }
                        }
                    });
                } else {
                    animator.start();
                }
            }
        });

        // Stored in the slot's FishRunnable while the image is still loading, so cancelAll and
        // pauseAll can reach it.
        return animator;
    }

    private void scheduleFish(int index) {

        Runnable runnable = fishRunnables.get(index);

        if (null != runnable) {
            removeCallbacks(runnable);
            // Any pending post is removed first, so a slot has at most one queued run. Delay
            // example: random 0.5, 5 commodities and a 2000 ms page delay give 0.5*5*2000 = 5000
            // ms.
            postDelayed(runnable, (long) (Math.random() * Math.min(8, FishManager.getInstance().getCount()) * SeaWorldActivity.Companion.getPageDelay()));
        }
    }

    private void restartFish() {
        // Dropping pending posts and running animations first keeps the posts below from doubling
        // up.
        cancelAll();

        for (int i = 0; i < fishRunnables.size(); i++) {
            // Slot 0 starts at once and slot i after i page delays, which staggers the fish.
            postDelayed(fishRunnables.get(i), i * SeaWorldActivity.Companion.getPageDelay());
        }
    }

    public void cancelAll() {
        for (FishRunnable fr: fishRunnables) {
            removeCallbacks(fr);
            Animator animator = fr.animator;
            if (null != animator) {
                animator.cancel();
            }
        }
    }

    /**
     * Pausing leaves queued posts in place, so slots that are waiting still start on time.
     */
    public void pauseAll() {
        for (FishRunnable fr: fishRunnables) {
            Animator animator = fr.animator;
            if (null != animator) {
                animator.pause();
            }
        }
    }

    public void resumeAll() {
        for (FishRunnable fr: fishRunnables) {
            Animator animator = fr.animator;
            if (null != animator) {
                animator.resume();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending posts and animations once the view leaves the window.
        cancelAll();
    }

    private class FishRunnable implements Runnable {

        final int index;

        /**
         * The animator from the latest run. It is null before the first run or when startFish had
         * nothing to show.
         */
        Animator animator;

        FishRunnable(@IntRange final int index) {
            this.index = index;
        }

        @Override
        public void run() {
            animator = startFish(index);
        }
    }

    @Override
    public void onScroll(int scrollViewX, int scrollViewY, int oldX, int oldY) {
        // Keeps the latest vertical scroll offset reported by the observed scroll view.
        this.scrollY = scrollViewY;
    }

    private int scrollY;
}
