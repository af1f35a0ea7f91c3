// Stand-in for the AppCompat library's AppCompatActivity (obfuscated name c): a fragment-hosting
// activity (android.support.v4.a.m) whose action bar is the platform one, wrapped in a_2.
package android.support.v7.app;

public class c extends android.support.v4.a.m {
    /** getSupportActionBar: null when the window has no action bar. */
    public a_2 f() {
        return getActionBar() == null ? null : new a_2(getActionBar());
    }
}
