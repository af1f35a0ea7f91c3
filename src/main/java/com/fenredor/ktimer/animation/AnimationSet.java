/*
 * Picks at runtime between a set built on platform animators (API 14 and up) and one built on the
 * NineOldAndroids backport. Callers get a Builder whose link call casts itself and its argument to
 * the matching concrete types.
 */
package com.fenredor.ktimer.animation;

import android.os.Build;

public abstract class AnimationSet {

    public static AnimationSet create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new NativeAnimationSet();
        } else {
            return new BackportAnimationSet();
        }
    }

    public abstract Builder play(ValueAnimator2 animation);

    public abstract boolean isRunning();

    public abstract void cancel();

    public abstract void start();

    public abstract class Builder {
        /**
         * Linking differs by platform: native schedules the argument to start after the played
         * animation, while backport runs it together with it. The argument must come from
         * ValueAnimator2's factories on the same platform, or the cast throws ClassCastException.
         */
        public Builder link(ValueAnimator2 animation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return ((NativeAnimationSet.NativeBuilder) this).before((NativeValueAnimator) animation);
            } else {
                return ((BackportAnimationSet.BackportBuilder) this).with((BackportValueAnimator) animation);
            }
        }
    }

}
