/*
 * Lazily builds one endless spin and hands that same instance to every caller: a full turn each
 * second at constant speed around the view's centre.
 */
package com.alvevel.spelling.ui.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class RotateAnimations {

    private static RotateAnimation cachedAnimation;
    private static final Object lock = new Object();

    public static RotateAnimation getLoadingAnimation() {
        // The lock makes the instance be built only once across threads; a change one caller makes
        // to the returned object is seen by all the others.
        synchronized (lock) {
            if (null == cachedAnimation) {
                cachedAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                cachedAnimation.setInterpolator(new LinearInterpolator());
                cachedAnimation.setDuration(1000);
                cachedAnimation.setRepeatCount(RotateAnimation.INFINITE);
            }
        }
        return cachedAnimation;
    }
}
