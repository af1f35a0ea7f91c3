// Stand-in for the AppCompat library's AppCompatActivity: a fragment-hosting activity
// (FragmentActivity) whose action bar is the platform one, wrapped in ActionBar.
package android.support.v7.app;

public class AppCompatActivity extends android.support.v4.app.FragmentActivity {
    /** Null when the window has no action bar. */
    public ActionBar getSupportActionBar() {
        // A new wrapper on every call; the library keeps one.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
