// Stand-in for the AppCompat library's ActionBar (obfuscated name a_2; the plain name ActionBar extends it).
// Hands every call on to the platform android.app.ActionBar it wraps.
package android.support.v7.app;

public class a_2 {
    private final android.app.ActionBar bar;

    public a_2(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Title. */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** Title from a string resource. */
    public void a(int resId) {
        bar.setTitle(resId);
    }

    /** Subtitle. */
    public void b(CharSequence subtitle) {
        bar.setSubtitle(subtitle);
    }

    /** Home button enabled. */
    public void a(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Home shown as Up. */
    public void b(boolean up) {
        bar.setDisplayHomeAsUpEnabled(up);
    }
}
