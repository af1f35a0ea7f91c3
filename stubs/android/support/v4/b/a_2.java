// Stand-in for the support library's AsyncTaskLoader (obfuscated name a_2): forceLoad (s()) runs
// d() (loadInBackground) on AsyncTask's thread pool and delivers the result with b(D) on the main
// thread; a result overtaken by a newer load or by a reset goes to onCanceled instead.
package android.support.v4.b;

import android.content.Context;
import android.os.AsyncTask;

public abstract class a_2<D> extends android.support.v4.content.Loader<D> {
    private Object task;

    public a_2(Context context) {
        super(context);
    }

    /** loadInBackground. */
    public abstract D d();

    @Override
    public void s() {
        final Object token = new Object();
        task = token;
        new AsyncTask<Void, Void, D>() {
            @Override
            protected D doInBackground(Void... none) {
                return d();
            }

            @Override
            protected void onPostExecute(D result) {
                if (task != token || p()) {
                    onCanceled(result);
                } else {
                    task = null;
                    b(result);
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
