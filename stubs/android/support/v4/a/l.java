// Stand-in for the support library's Fragment (obfuscated name l): the fragment base of our own
// hierarchy. Its manager q moves it through the lifecycle (see q.up/q.down); the plain
// android.support.v4.app.Fragment extends it and answers the plain spellings.
package android.support.v4.a;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l {
    m host;
    q mgr;
    q child;
    /** 0 none, 1 created, 2 view created, 3 activity created, 4 started, 5 resumed. */
    int st;
    /** Container id (added by code) or android:id (from a layout tag); 0 for a shown dialog. */
    int id;
    String tag;
    Bundle args;
    Bundle saved;
    View view;
    boolean fromLayout;
    boolean building;
    LoaderManager loaders;

    /** onAttach. */
    public void a(Activity activity) {
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onActivityCreated. */
    public void i(Bundle savedInstanceState) {
    }

    /** onSaveInstanceState. */
    public void e(Bundle outState) {
    }

    /** onDetach. */
    public void e() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    /** setArguments. */
    public void g(Bundle arguments) {
        args = arguments;
    }

    /** getArguments. */
    public Bundle j() {
        return args;
    }

    /** The host activity, null while not attached. */
    public m l() {
        return host;
    }

    /** getResources. */
    public Resources m() {
        return host.getResources();
    }

    /** The child fragment manager. */
    public q o() {
        if (child == null) {
            child = new q(null, this);
            child.state = st == 2 ? 1 : st;
        }
        return child;
    }

    public View getView() {
        return view;
    }

    /** This fragment's loaders: started while the fragment is started, destroyed with it. */
    public LoaderManager getLoaderManager() {
        if (loaders == null) {
            loaders = new LoaderManager();
            if (st >= 4) {
                loaders.start();
            }
        }
        return loaders;
    }

    /** Builds the view; k overrides it to build its dialog instead. */
    View makeView(ViewGroup container) {
        return a(host.getLayoutInflater(), container, saved);
    }
}
