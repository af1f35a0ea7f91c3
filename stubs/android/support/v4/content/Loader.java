// Stand-in for the support library's Loader: id, owner (the LoaderManager it reports to) and the
// started / reset / content-changed flags.
package android.support.v4.content;

import android.content.Context;
import android.support.v4.app.LoaderManager;

public class Loader<D> {
    private final Context context;
    private LoaderManager owner;
    private int id;
    private boolean started;
    private boolean reset = true;
    private boolean changed;

    public Loader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void register(LoaderManager manager, int loaderId) {
        // A second register replaces the owner; the library throws instead.
        owner = manager;
        id = loaderId;
    }

    public int getId() {
        return id;
    }

    public Context getContext() {
        return context;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isReset() {
        return reset;
    }

    public boolean takeContentChanged() {
        boolean was = changed;
        changed = false;
        return was;
    }

    /** Loads again now if started, else at the next start. */
    public void onContentChanged() {
        if (started) forceLoad();
        else changed = true;
    }

    public void forceLoad() {
    }

    /** Hands the data to the owning LoaderManager. */
    public void deliverResult(D data) {
        if (owner != null) owner.deliver(this, data);
    }

    protected void onStartLoading() {
    }

    protected void onStopLoading() {
    }

    protected void onReset() {
    }

    public void startLoading() {
        started = true;
        reset = false;
        onStartLoading();
    }

    public void stopLoading() {
        started = false;
        onStopLoading();
    }

    public void reset() {
        onReset();
        reset = true;
        started = false;
        changed = false;
        owner = null;
    }
}
