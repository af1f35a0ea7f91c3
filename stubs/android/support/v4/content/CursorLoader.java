// Stand-in for the support library's CursorLoader: queries the ContentResolver in the background,
// keeps the last cursor (re-delivered on start, closed when replaced or reset) and loads again when
// the cursor's content changes.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends AsyncTaskLoader<Cursor> {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private Cursor cursor;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            c.getCount();
            c.registerContentObserver(observer);
        }
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        if (isReset()) {
            onCanceled(c);
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) super.deliverResult(c);
        if (old != null && old != c) onCanceled(old);
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) deliverResult(cursor);
        if (takeContentChanged() || cursor == null) forceLoad();
    }

    @Override
    protected void onCanceled(Cursor c) {
        if (c != null && !c.isClosed()) c.close();
    }

    /**
     * The support library's CursorLoader cancels a running query on stop and on reset; nothing
     * here cancels it, and a result that arrives after reset is closed through onCanceled.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onCanceled(cursor);
        cursor = null;
    }
}
