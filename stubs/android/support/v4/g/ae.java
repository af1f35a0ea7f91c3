// Stand-in for the support-v4 ViewCompat (obfuscated name ae): repaints on the next animation frame via the platform View.
package android.support.v4.g;

import android.view.View;

public class ae {
    public static void a(View view) {
        view.postInvalidateOnAnimation();
    }

    public static void a(View view, int left, int top, int right, int bottom) {
        view.postInvalidateOnAnimation(left, top, right, bottom);
    }
}
