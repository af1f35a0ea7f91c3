// Stand-in for the AppCompat library's AppCompatDelegate.
// Works on the activity's Window and platform action bar directly: the host activity forwards its
// setContentView, addContentView, getMenuInflater and invalidateOptionsMenu here, so calling them back would recurse.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public abstract class AppCompatDelegate {
    private final Activity activity;
    private MenuInflater inflater;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    public static AppCompatDelegate create(Activity activity, Object callback) {
        // The callback is ignored; the library reports action-mode events to it.
        return new AppCompatDelegate(activity) { };
    }

    /** The action bar, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = activity.getActionBar();
        // A new wrapper on every call; the library keeps one.
        return bar == null ? null : new ActionBar(bar);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public MenuInflater getMenuInflater() {
        if (inflater == null) {
            inflater = new MenuInflater(activity);
        }
        return inflater;
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    // The platform activity already handles these steps itself; no app-compat views to install.
    public void onConfigurationChanged(Configuration newConfig) { }

    public void installViewFactory() { }

    public void onCreate(Bundle savedInstanceState) { }

    public void onPostCreate(Bundle savedInstanceState) { }

    public void onPostResume() { }

    public void onStop() { }

    public void onDestroy() { }

    /** Shows the title on the action bar. */
    public void setTitle(CharSequence title) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    public void setContentView(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }
}
