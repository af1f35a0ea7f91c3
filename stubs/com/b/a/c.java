// Stand-in for NineOldAndroids' AnimatorSet (obfuscated c) and its Builder (c.b); wraps
// android.animation.AnimatorSet, which is final.
package com.b.a;

import android.animation.AnimatorSet;

public class c {

    private final AnimatorSet s = new AnimatorSet();

    public b a(l animation) { return new b(s.play(animation.p)); }

    public boolean d() { return s.isRunning(); }

    public void b() { s.cancel(); }

    public void a() { s.start(); }

    public static class b {

        private final AnimatorSet.Builder w;

        b(AnimatorSet.Builder w) {
            this.w = w;
        }

        public b a(l animation) {
            w.with(animation.p);
            return this;
        }
    }
}
