// Stand-in for the support library's FragmentActivity under its plain name: the type that
// Fragment.getActivity() returns. The fragment hosting lives in its subclass android.support.v4.a.m.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
