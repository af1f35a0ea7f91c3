/*
 * Backport AnimationSet: every call forwards to one NineOldAndroids AnimatorSet, and play unwraps
 * a BackportValueAnimator to its inner animator.
 */
package com.fenredor.ktimer.animation;

import com.nineoldandroids.animation.AnimatorSet;

final class BackportAnimationSet extends AnimationSet {

    private AnimatorSet animatorSet = new AnimatorSet();

    @Override
    public Builder play(ValueAnimator2 animation) {
        // The cast needs an animator created below API 14. Each call returns a new wrapper around
        // the library builder.
        AnimatorSet.Builder builder = animatorSet.play(((BackportValueAnimator) animation).animator);
        return new BackportBuilder(builder);
    }

    @Override
    public boolean isRunning() {
        return animatorSet.isRunning();
    }

    @Override
    public void cancel() {
        animatorSet.cancel();
    }

    @Override
    public void start() {
        animatorSet.start();
    }

    public class BackportBuilder extends Builder {

        AnimatorSet.Builder builder;

        BackportBuilder(AnimatorSet.Builder builder) {
            this.builder = builder;
        }

        /**
         * Adds the animation to run together with the one given to play, and returns this so calls
         * can chain.
         */
        public BackportBuilder with(BackportValueAnimator animation) {
            builder.with(animation.animator);
            return this;
        }
    }
}
