// Stand-in for the support library's Fragment under its plain name. The base l dispatches the
// obfuscated lifecycle names; each is answered here by calling the plain name, whose default goes
// back to l's, so a subclass may override either spelling (or both) and super calls do not loop.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.support.v4.a.l {
    public FragmentActivity getActivity() {
        return l();
    }

    @Override
    public void a(Activity activity) {
        onAttach(activity);
    }

    public void onAttach(Activity activity) {
        super.a(activity);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        onCreate(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.a(inflater, container, savedInstanceState);
    }

    @Override
    public void i(Bundle savedInstanceState) {
        onActivityCreated(savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.i(savedInstanceState);
    }

    @Override
    public void e(Bundle outState) {
        onSaveInstanceState(outState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.e(outState);
    }

    @Override
    public void e() {
        onDetach();
    }

    public void onDetach() {
        super.e();
    }
}
