// Stand-in for the support library's Fragment: the fragment base of our own hierarchy. Its
// FragmentManager moves it through the lifecycle (see FragmentManager.up/down).
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity host;
    FragmentManager mgr;
    FragmentManager child;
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

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDetach() {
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

    public void setArguments(Bundle arguments) {
        args = arguments;
    }

    public Bundle getArguments() {
        return args;
    }

    /** The host activity, null while not attached. */
    public FragmentActivity getActivity() {
        return host;
    }

    public Resources getResources() {
        // When not attached, this stub throws NullPointerException; the support library throws
        // IllegalStateException instead.
        return host.getResources();
    }

    public FragmentManager getChildFragmentManager() {
        if (child == null) {
            child = new FragmentManager(null, this);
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

    /** Builds the view; DialogFragment overrides it to build its dialog instead. */
    View makeView(ViewGroup container) {
        return onCreateView(host.getLayoutInflater(), container, saved);
    }
}
