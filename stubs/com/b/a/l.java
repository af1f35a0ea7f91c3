// Stand-in for NineOldAndroids' ValueAnimator (obfuscated l) and its update listener (l.b);
// hands the work on to android.animation.ValueAnimator.
package com.b.a;

import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class l extends a_2 {

    private final ValueAnimator v;

    private l(ValueAnimator v) {
        super(v);
        this.v = v;
    }

    public static l a(float... values) { return new l(ValueAnimator.ofFloat(values)); }

    public static l a(int... values) { return new l(ValueAnimator.ofInt(values)); }

    public static void d(long frameDelay) { ValueAnimator.setFrameDelay(frameDelay); }

    public l a(long duration) { v.setDuration(duration); return this; }

    public void a() { v.start(); }

    public void a(int repeatCount) { v.setRepeatCount(repeatCount); }

    public void a(Interpolator interpolator) { v.setInterpolator(interpolator); }

    public void c(long startDelay) { v.setStartDelay(startDelay); }

    public void b() { v.cancel(); }

    public void b(int repeatMode) { v.setRepeatMode(repeatMode); }

    public Object i() { return v.getAnimatedValue(); }

    public boolean d() { return v.isStarted(); }

    public void a(final b listener) {
        v.addUpdateListener(x -> listener.a(this));
    }

    public interface b {
        void a(l animation);
    }
}
