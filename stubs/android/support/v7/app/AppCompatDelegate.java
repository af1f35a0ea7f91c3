// Stand-in for the AppCompat library's AppCompatDelegate (plain class name, obfuscated members).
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
        return new AppCompatDelegate(activity) { };
    }

    /** The action bar, or null when the window has none. */
    public ActionBar a() {
        android.app.ActionBar bar = activity.getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** addContentView. */
    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    /** getMenuInflater. */
    public MenuInflater b() {
        if (inflater == null) {
            inflater = new MenuInflater(activity);
        }
        return inflater;
    }

    /** invalidateOptionsMenu. */
    public void f() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    // The platform activity already handles these steps itself; no app-compat views to install.
    public void onConfigurationChanged(Configuration newConfig) { }

    public void h() { }

    public void a(Bundle savedInstanceState) { }

    public void b(Bundle savedInstanceState) { }

    public void e() { }

    public void d() { }

    public void g() { }

    /** Shows the title on the action bar. */
    public void setTitle(CharSequence title) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    /** setContentView(int). */
    public void b(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    /** setContentView(View). */
    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    /** setContentView(View, LayoutParams). */
    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }
}
