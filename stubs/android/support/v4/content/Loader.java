// Stand-in for the support library's Loader: id, owner (the LoaderManager it reports to) and the
// started / reset / content-changed flags. The members the app reaches through the obfuscated
// AsyncTaskLoader (android.support.v4.b.a_2) keep their obfuscated names here.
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
        owner = manager;
        id = loaderId;
    }

    public int getId() {
        return id;
    }

    /** getContext. */
    public Context m() {
        return context;
    }

    /** isStarted. */
    public boolean n() {
        return started;
    }

    /** isReset. */
    public boolean p() {
        return reset;
    }

    /** takeContentChanged. */
    public boolean x() {
        boolean was = changed;
        changed = false;
        return was;
    }

    /** onContentChanged: loads again now if started, else at the next start. */
    public void A() {
        if (started) s();
        else changed = true;
    }

    /** forceLoad. */
    public void s() {
    }

    /** deliverResult: hands the data to the owning LoaderManager. */
    public void b(D data) {
        if (owner != null) owner.deliver(this, data);
    }

    /** onStartLoading. */
    protected void i() {
    }

    protected void onStopLoading() {
    }

    protected void onReset() {
    }

    public void startLoading() {
        started = true;
        reset = false;
        i();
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
