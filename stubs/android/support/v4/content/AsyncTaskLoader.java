// Stand-in for the support library's AsyncTaskLoader: forceLoad runs loadInBackground on AsyncTask's
// thread pool and delivers the result with deliverResult on the main thread; a result overtaken by a
// newer load or by a reset goes to onCanceled instead.
package android.support.v4.content;

import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncTaskLoader<D> extends Loader<D> {
    private Object task;

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    @Override
    public void forceLoad() {
        final Object token = new Object();
        task = token;
        new AsyncTask<Void, Void, D>() {
            @Override
            protected D doInBackground(Void... none) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(D result) {
                if (task != token || isReset()) {
                    onCanceled(result);
                } else {
                    task = null;
                    deliverResult(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Releases a result that is not delivered. */
    protected void onCanceled(D data) {
    }

    @Override
    protected void onReset() {
        task = null;
    }
}
