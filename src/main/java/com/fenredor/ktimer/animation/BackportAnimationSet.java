package com.fenredor.ktimer.animation;

import com.b.a.c;

/**
 * Only created below platform version 14; play accepts only BackportValueAnimator instances, and
 * any other subtype throws ClassCastException.
 */
final class BackportAnimationSet extends AnimationSet {

    private c animatorSet = new c();

    @Override
    public Builder play(ValueAnimator2 animation) {
        c.b builder = animatorSet.a(((BackportValueAnimator) animation).animator);
        return new BackportBuilder(builder);
    }

    @Override
    public boolean isRunning() {
        return animatorSet.d();
    }

    @Override
    public void cancel() {
        animatorSet.b();
    }

    @Override
    public void start() {
        animatorSet.a();
    }

    public class BackportBuilder extends Builder {

        c.b builder;

        BackportBuilder(c.b builder) {
            this.builder = builder;
        }

        /**
         * Links are expressed only through with, which passes the wrapped animator on to the
         * builder.
         */
        public BackportBuilder with(BackportValueAnimator animation) {
            builder.a(animation.animator);
            return this;
        }
    }
}
