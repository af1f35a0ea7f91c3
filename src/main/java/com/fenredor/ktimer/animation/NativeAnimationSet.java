/*
 * Platform AnimationSet for API 14 and up: every call forwards to one android.animation
 * AnimatorSet, and play unwraps a NativeValueAnimator to its inner animator.
 */
package com.fenredor.ktimer.animation;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
final class NativeAnimationSet extends AnimationSet {

    private AnimatorSet animatorSet = new AnimatorSet();

    @Override
    public Builder play(ValueAnimator2 animation) {
        AnimatorSet.Builder builder = animatorSet.play(((NativeValueAnimator) animation).animator);
        return new NativeBuilder(builder);
    }

    /**
     * Reports isStarted rather than isRunning, so a started set that is still in its start delay
     * counts as running.
     */
    @Override
    public boolean isRunning() {
        return animatorSet.isStarted();
    }

    @Override
    public void cancel() {
        animatorSet.cancel();
    }

    @Override
    public void start() {
        animatorSet.start();
    }

    public class NativeBuilder extends Builder {

        AnimatorSet.Builder builder;

        NativeBuilder(AnimatorSet.Builder builder) {
            this.builder = builder;
        }

        /**
         * Schedules the given animation to start after the one given to play, and returns this so
         * calls can chain.
         */
        public NativeBuilder before(NativeValueAnimator animation) {
            builder.before(animation.animator);
            return this;
        }
    }
}
