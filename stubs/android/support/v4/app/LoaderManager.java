// Stand-in for the support library's LoaderManager: one per fragment (Fragment.getLoaderManager()). Keeps
// a loader per id, starts them while the fragment is started, and calls the callbacks on the main
// thread: onLoadFinished for each delivered result, onLoaderReset before a loader is dropped.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private static final class Item {
        Loader loader;
        LoaderCallbacks callbacks;
        Object data;
        boolean hasData;
    }

    private final HashMap<Integer, Item> items = new HashMap<Integer, Item>();
    private boolean started;

    /** Reuses the loader under this id (re-delivering its last data), or creates it. */
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Item it = items.get(id);
        if (it == null) return restartLoader(id, args, callbacks);
        it.callbacks = callbacks;
        if (it.hasData && started) callbacks.onLoadFinished(it.loader, (D) it.data);
        return it.loader;
    }

    /** Drops the loader under this id, if any, and creates a new one. */
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Item old = items.remove(id);
        if (old != null) drop(old);
        Item it = new Item();
        it.callbacks = callbacks;
        it.loader = callbacks.onCreateLoader(id, args);
        it.loader.register(this, id);
        items.put(id, it);
        if (started) it.loader.startLoading();
        return it.loader;
    }

    /** Called by Loader.deliverResult on the main thread. */
    public void deliver(Loader<?> loader, Object data) {
        Item it = items.get(loader.getId());
        if (it == null || it.loader != loader) return;
        it.data = data;
        it.hasData = true;
        if (started) it.callbacks.onLoadFinished(loader, data);
    }

    public void start() {
        started = true;
        for (Item it : new ArrayList<Item>(items.values())) it.loader.startLoading();
    }

    public void stop() {
        started = false;
        for (Item it : new ArrayList<Item>(items.values())) it.loader.stopLoading();
    }

    public void destroy() {
        ArrayList<Item> all = new ArrayList<Item>(items.values());
        items.clear();
        for (Item it : all) drop(it);
    }

    private void drop(Item it) {
        if (it.hasData) it.callbacks.onLoaderReset(it.loader);
        it.loader.reset();
    }
}
