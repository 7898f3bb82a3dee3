/*
 * ViewPager that replaces its internal scroller with one whose page-change duration can be scaled
 * or fixed, and that catches exceptions thrown during touch handling. The scroller is swapped by
 * reflection in each constructor; if that fails the default scroller stays and the duration
 * setters do nothing. setCurrentItem installs a custom duration only while the super call runs and
 * then goes back to factor scaling.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.obvalia.utils.Logger;

import java.lang.reflect.Field;

public class ViewPagerFixed extends ViewPager {

    /**
     * startScroll either scales the requested duration by durationFactor and caps it at
     * MAX_DURATION, or uses customDuration instead when that is not USE_FACTOR; for example 600ms
     * with factor 3 gives 1800, capped to 1300.
     */
    private static class FixedScroller extends Scroller {

        /**
         * 按系数缩放切换时间
         */
        public static int USE_FACTOR = 0;

        /**
         * 切换时间上限
         */
        public static int MAX_DURATION = 1300;

        /**
         * The default of 1.0 keeps the pager's own durations until setScrollDurationFactor changes
         * it.
         */
        private double durationFactor = 1.0f;

        /**
         * USE_FACTOR, which is 0, selects factor scaling, so a custom duration of 0 cannot be
         * requested.
         */
        private int customDuration = USE_FACTOR;

        public FixedScroller(final Context context, final Interpolator interpolatorParam) {
            super(context, interpolatorParam);
        }

        public void setCustomDuration(final int value) {
            customDuration = value;
        }

        public void setDurationFactor(final double value) {
            durationFactor = value;
        }

        @Override
        public void startScroll(final int startX, final int startY,
                                final int dx, final int dy, final int duration) {

            if (customDuration == USE_FACTOR) {
                int fixedDuration = (int) (duration * durationFactor);

                if (fixedDuration > MAX_DURATION) {
                    fixedDuration = MAX_DURATION;
                }
                super.startScroll(startX, startY, dx, dy, fixedDuration);
            } else {
                super.startScroll(startX, startY, dx, dy, customDuration);
            }

        }
    }

    private FixedScroller fixedScroller = null;

    /**
     * Copied from USE_FACTOR when the class loads.
     */
    public static final int NO_CUSTOM_DURATION = FixedScroller.USE_FACTOR;

    public static int scrollDuration =  1000;
    private int customDuration = NO_CUSTOM_DURATION;

    public ViewPagerFixed(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    public ViewPagerFixed(final Context context) {
        super(context);
        replaceScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // These two exception types are printed and the event is reported as not intercepted.
        boolean flag = false;
        try {
            flag = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return flag;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        boolean b = false;
        try {
            // Any exception here is logged, and the event counts as not handled.
            b = super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            Logger.error("touch dispatch failed: " + ex);
        }
        return b;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // These two exception types are printed and the event is reported as not handled.
        boolean flag = false;
        try {
            flag = super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return flag;
    }

    private void replaceScroller() {
        try {
            // Reads ViewPager's private scroller field and its static interpolator by name, so the
            // new scroller keeps the pager's easing curve; any failure, such as a missing field,
            // is logged and leaves fixedScroller null.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolator.setAccessible(true);
            fixedScroller = new FixedScroller(getContext(), (Interpolator) sInterpolator.get(null));
            mScroller.set(this, fixedScroller);
        } catch (Exception e) {
            Logger.error("cannot get scroller: " + e.getMessage());
        }
    }

    public void setScrollDurationFactor(final int factor) {
        // Takes effect on the next scroll that uses factor scaling and is ignored when the
        // scroller could not be replaced.
        if (null != fixedScroller) {
            fixedScroller.setDurationFactor(factor);
        }
    }

    public void setCustomizeScrollDuration(final int duration) {
        // Only stored here; it reaches the scroller on the next setCurrentItem call.
        customDuration = duration;
    }

    @Override
    public void setCurrentItem(final int i) {
        // The custom duration is in force only while super.setCurrentItem runs, so later scrolls,
        // such as swipes, use factor scaling again.
        if (customDuration != NO_CUSTOM_DURATION && null != fixedScroller) {
            fixedScroller.setCustomDuration(customDuration);
        }
        super.setCurrentItem(i);
        if (null != fixedScroller) {
            fixedScroller.setCustomDuration(FixedScroller.USE_FACTOR);
        }
    }

    @Override
    public void setCurrentItem(final int i, final boolean smoothScroll) {
        if (customDuration != NO_CUSTOM_DURATION && null != fixedScroller) {
            fixedScroller.setCustomDuration(customDuration);
        }
        super.setCurrentItem(i, smoothScroll);
        if (null != fixedScroller) {
            fixedScroller.setCustomDuration(FixedScroller.USE_FACTOR);
        }
    }
}
