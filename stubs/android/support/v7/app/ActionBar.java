// Stand-in for the AppCompat library's ActionBar under its plain name; the members live in a_2.
package android.support.v7.app;

public class ActionBar extends a_2 {
    public ActionBar(android.app.ActionBar bar) {
        super(bar);
    }
}
