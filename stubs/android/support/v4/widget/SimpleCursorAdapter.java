// Stand-in for the support-v4 SimpleCursorAdapter: the platform android.widget.SimpleCursorAdapter does the work
// (its nested ViewBinder is inherited, so SimpleCursorAdapter.ViewBinder resolves here too).
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter {
    public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
