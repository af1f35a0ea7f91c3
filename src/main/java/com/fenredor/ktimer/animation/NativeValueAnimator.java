/*
 * Wraps a platform ValueAnimator behind ValueAnimator2 on API 14 and up. Setters and queries
 * delegate to the wrapped animator, and one platform listener of each kind fans events out to the
 * wrapper's listener lists. Callbacks receive the wrapper instead of the platform object.
 * ValueAnimator2.createFloat and createInt call the factories, and NativeAnimationSet reads the
 * animator field directly.
 */
package com.fenredor.ktimer.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.animation.Interpolator;

@TargetApi(14)
final class NativeValueAnimator extends ValueAnimator2 {

    /**
     * Package-visible so that NativeAnimationSet can add the inner animator to its AnimatorSet.
     */
    ValueAnimator animator;

    private NativeValueAnimator(ValueAnimator animator) {
        this.animator = animator;
    }

    /**
     * Package-private factories. ofFloat makes getAnimatedValue return Float values, and ofInt
     * makes it return Integer values.
     */
    static ValueAnimator2 ofFloat(float... values) {
        return new NativeValueAnimator(ValueAnimator.ofFloat(values));
    }

    static ValueAnimator2 ofInt(int... values) {
        return new NativeValueAnimator(ValueAnimator.ofInt(values));
    }

    /**
     * Returns this so calls can chain; setStartDelay does the same.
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
     * The count is passed through unchanged. On this platform REPEAT_INFINITE equals
     * ValueAnimator.INFINITE.
     */
    @Override
    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    @Override
    public ValueAnimator2 setStartDelay(long delay) {
        animator.setStartDelay(delay);
        return this;
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    /**
     * Expects REPEAT_RESTART or REPEAT_REVERSE, which here equal ValueAnimator's own constants.
     */
    @Override
    public void setRepeatMode(int mode) {
        animator.setRepeatMode(mode);
    }

    @Override
    protected void attachListeners() {
        // Runs once, from AnimationBase.addListener when the list is first created. So only one
        // platform listener is registered, however many wrapper listeners are added. Each callback
        // walks the shared list and skips null entries.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationStart(NativeValueAnimator.this);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationEnd(NativeValueAnimator.this);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationCancel(NativeValueAnimator.this);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationRepeat(NativeValueAnimator.this);
                    }
                }
            }
        });
    }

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

        // Registered once, when ValueAnimator2.addUpdateListener creates the list. Each frame then
        // notifies every non-null update listener with this wrapper.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for(UpdateListener listener: updateListeners) {
                    if (listener != null) {
                        listener.onAnimationUpdate(NativeValueAnimator.this);
                    }
                }
            }
        });

    }
}
