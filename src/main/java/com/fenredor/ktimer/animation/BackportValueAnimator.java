package com.fenredor.ktimer.animation;

import android.view.animation.Interpolator;

import com.b.a.a_2;
import com.b.a.l;

/**
 * Adapter over the animator type l, used below platform version 14. The same listener fan-out
 * rules as the native adapter apply here.
 */
final class BackportValueAnimator extends ValueAnimator2 {

    l animator;

    private BackportValueAnimator(l animator) {
        this.animator = animator;
    }

    /**
     * Both factories delegate to the l.a overload that matches the argument type.
     */
    public static ValueAnimator2 ofFloat(float... values) {
        return new BackportValueAnimator(l.a(values));
    }

    public static ValueAnimator2 ofInt(int... values) {
        return new BackportValueAnimator(l.a(values));
    }

    @Override
    public ValueAnimator2 setDuration(long duration) {
        animator.a(duration);
        return this;
    }

    @Override
    public void start() {
        animator.a();
    }

    @Override
    public void setRepeatCount(int count) {
        animator.a(count);
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.a(interpolator);
    }

    @Override
    public ValueAnimator2 setStartDelay(long delay) {
        animator.c(delay);
        return this;
    }

    @Override
    public void cancel() {
        animator.b();
    }

    @Override
    public void setRepeatMode(int mode) {
        animator.b(mode);
    }

    @Override
    protected void attachListeners() {
        // Callbacks a, b, c and d are forwarded as start, end, cancel and repeat, in that order.
        // Null listeners are skipped.
        animator.a(new a_2.a_3() {
            @Override
            public void a(a_2 animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationStart(BackportValueAnimator.this);
                    }
                }
            }

            @Override
            public void b(a_2 animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationEnd(BackportValueAnimator.this);
                    }
                }
            }

            @Override
            public void c(a_2 animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationCancel(BackportValueAnimator.this);
                    }
                }
            }

            @Override
            public void d(a_2 animation) {
                for(Listener listener: listeners) {
                    if (listener != null) {
                        listener.onAnimationRepeat(BackportValueAnimator.this);
                    }
                }
            }
        });
    }

    @Override
    public Object getAnimatedValue() {
        return animator.i();
    }

    @Override
    public boolean isStarted() {
        return animator.d();
    }

    @Override
    protected void attachUpdateListeners() {
        // Registered once, on the first update listener. Each callback from l notifies every
        // non-null update listener with this wrapper.
        animator.a(new l.b() {
            @Override
            public void a(l animation) {
                for(UpdateListener listener: updateListeners) {
                    if (listener != null) {
                        listener.onAnimationUpdate(BackportValueAnimator.this);
                    }
                }
            }
        });
    }
}
