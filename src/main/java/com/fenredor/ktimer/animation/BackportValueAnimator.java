/*
 * Wraps a NineOldAndroids ValueAnimator behind ValueAnimator2. Setters and queries delegate
 * straight to the wrapped animator, and one library listener of each kind fans events out to the
 * wrapper's lists. Callbacks receive the wrapper rather than the library object.
 * ValueAnimator2.createFloat and createInt call these factories, and BackportAnimationSet reads
 * the animator field directly.
 */
package com.fenredor.ktimer.animation;

import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Adapter over NineOldAndroids' ValueAnimator, used below platform version 14. The same listener
 * fan-out rules as the native adapter apply here.
 */
final class BackportValueAnimator extends ValueAnimator2 {

    /**
     * Package-visible so that BackportAnimationSet can add the inner animator to its AnimatorSet.
     */
    ValueAnimator animator;

    private BackportValueAnimator(ValueAnimator animator) {
        this.animator = animator;
    }

    /**
     * Both factories delegate to the ValueAnimator factory that matches the argument type.
     */
    public static ValueAnimator2 ofFloat(float... values) {
        return new BackportValueAnimator(ValueAnimator.ofFloat(values));
    }

    public static ValueAnimator2 ofInt(int... values) {
        return new BackportValueAnimator(ValueAnimator.ofInt(values));
    }

    /**
     * Returns this, so setDuration and setStartDelay can chain after a factory call.
     */
    @Override
    public ValueAnimator2 setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    @Override
    public void start() {
        animator.start();
    }

    /**
     * Expects REPEAT_INFINITE or a count. Below API 14 the constant is the literal -1, which is
     * passed through unchanged.
     */
    @Override
    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /**
     * Returns this for chaining, like setDuration.
     */
    @Override
    public ValueAnimator2 setStartDelay(long delay) {
        animator.setStartDelay(delay);
        return this;
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void setRepeatMode(int mode) {
        // Takes REPEAT_RESTART (1) or REPEAT_REVERSE (2) from ValueAnimator2, passed through as
        // is.
        animator.setRepeatMode(mode);
    }

    @Override
    protected void attachListeners() {
        // Start, end, cancel and repeat are forwarded to the listeners of the same name.
        // Null listeners are skipped.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // listeners is non-null here, because attachListeners runs only after
                // AnimationBase.addListener has created the list.
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationStart(BackportValueAnimator.this);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationEnd(BackportValueAnimator.this);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationCancel(BackportValueAnimator.this);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationRepeat(BackportValueAnimator.this);
                    }
                }
            }
        });
    }

    /**
     * Returns a Float or an Integer, depending on whether ofFloat or ofInt built the animator.
     */
    @Override
    public Object getAnimatedValue() {
        return animator.getAnimatedValue();
    }

    @Override
    public boolean isStarted() {
        return animator.isStarted();
    }

    @Override
    protected void attachUpdateListeners() {
        // Registered once, on the first update listener. Each callback from the animator notifies
        // every non-null update listener with this wrapper.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // updateListeners is already set, because ValueAnimator2.addUpdateListener creates
                // it before calling attachUpdateListeners.
                for(UpdateListener listener: updateListeners) {
                    if (listener != null) {
                        listener.onAnimationUpdate(BackportValueAnimator.this);
                    }
                }
            }
        });
    }
}
