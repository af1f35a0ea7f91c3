// Stand-in for the support library's FragmentActivity: owns the fragment manager, hands its own
// lifecycle on to the fragments, keeps the ones added by code across recreation and builds the
// fragments named by <fragment> tags in its layouts.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class FragmentActivity extends android.app.Activity {
    final FragmentManager fragments = new FragmentManager(this, null);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragments.restore(savedInstanceState.<Bundle>getParcelableArrayList(FragmentManager.KEY));
        }
        fragments.dispatch(1);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) return fragments.inflate(parent, context, attrs);
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.dispatch(3);
        fragments.dispatch(4);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.dispatch(5);
    }

    @Override
    protected void onPause() {
        fragments.dispatch(4);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.dispatch(3);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(FragmentManager.KEY, fragments.save());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatch(0);
    }
}
