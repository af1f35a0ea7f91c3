// Stand-in for NineOldAndroids' Animator (obfuscated a_2) and its AnimatorListener (a_3);
// hands the work on to android.animation.Animator.
package com.b.a;

import android.animation.Animator;

public abstract class a_2 {

    final Animator p;

    a_2(Animator p) {
        this.p = p;
    }

    public void a(final a_3 listener) {
        p.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator x) { listener.a(a_2.this); }
            @Override public void onAnimationEnd(Animator x) { listener.b(a_2.this); }
            @Override public void onAnimationCancel(Animator x) { listener.c(a_2.this); }
            @Override public void onAnimationRepeat(Animator x) { listener.d(a_2.this); }
        });
    }

    // start, end, cancel, repeat
    public interface a_3 {
        void a(a_2 animation);
        void b(a_2 animation);
        void c(a_2 animation);
        void d(a_2 animation);
    }
}
