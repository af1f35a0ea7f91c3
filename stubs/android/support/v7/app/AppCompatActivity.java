// Stand-in for the AppCompat library's AppCompatActivity: a fragment-hosting activity
// (android.support.v4.a.m) whose action bar is the platform one, wrapped in ActionBar.
package android.support.v7.app;

public class AppCompatActivity extends android.support.v4.a.m {
    /** Null when the window has no action bar. */
    public ActionBar getSupportActionBar() {
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
