// Stand-in for the support library's FragmentManager and its transaction. Holds the fragments of
// an activity or of a parent fragment (child manager), moves each one to the manager's state, saves
// and restores the ones added by code, and inflates <fragment> tags.
package android.support.v4.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = 1;
    static final String KEY = "stub:fragments";
    private final FragmentActivity act;
    private final Fragment parent;
    private final ArrayList<Fragment> list = new ArrayList<Fragment>();
    /** The state fragments are moved to (see Fragment.st); 1 lets views be built where the container exists. */
    int state;

    FragmentManager(FragmentActivity act, Fragment parent) {
        this.act = act;
        this.parent = parent;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(list.get(i).tag)) return list.get(i);
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == id) return list.get(i);
        }
        return null;
    }

    public Transaction beginTransaction() {
        return new Transaction();
    }

    /** Nothing is ever put on a back stack, so there is nothing to pop. */
    public void popBackStack(String name, int flags) {
    }

    /** As above. */
    public void popBackStack() {
    }

    public final class Transaction {
        private final ArrayList<Fragment> adds = new ArrayList<Fragment>();

        public Transaction add(int containerId, Fragment fragment, String tag) {
            fragment.id = containerId;
            fragment.tag = tag;
            adds.add(fragment);
            return this;
        }

        public Transaction add(int containerId, Fragment fragment) {
            return add(containerId, fragment, null);
        }

        public Transaction add(Fragment fragment, String tag) {
            return add(0, fragment, tag);
        }

        /** Runs at once. */
        public void commit() {
            // Unlike the support library, whose commit is only scheduled on the main thread, the
            // added fragments' lifecycle calls run before commit returns.
            for (Fragment f : adds) FragmentManager.this.add(f);
            adds.clear();
        }
    }

    private FragmentActivity host() {
        return parent == null ? act : parent.host;
    }

    void add(Fragment f) {
        f.mgr = this;
        list.add(f);
        up(f);
    }

    void remove(Fragment f) {
        if (list.remove(f)) {
            down(f, 0);
            f.mgr = null;
        }
    }

    void dispatch(int s) {
        state = s;
        for (Fragment f : new ArrayList<Fragment>(list)) {
            if (f.st < s) up(f);
            else if (f.st > s) down(f, s);
        }
    }

    /** Builds the views whose container now exists and places the ones built ahead of it. */
    void sync() {
        for (Fragment f : new ArrayList<Fragment>(list)) {
            up(f);
            if (f.view != null && f.id != 0 && !f.fromLayout && f.view.getParent() == null) {
                ViewGroup box = container(f.id);
                if (box != null) box.addView(f.view);
            }
        }
    }

    private ViewGroup container(int id) {
        View root = parent != null ? parent.view
                : act.getWindow().peekDecorView() == null ? null : act.getWindow().getDecorView();
        View v = root == null ? null : root.findViewById(id);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    private void create(Fragment f) {
        f.host = host();
        f.onAttach(f.host);
        f.onCreate(f.saved);
        ArrayList<Bundle> kids = f.saved == null ? null : f.saved.<Bundle>getParcelableArrayList(KEY);
        if (kids != null) f.getChildFragmentManager().restore(kids);
        if (f.child != null) f.child.dispatch(1);
        f.st = 1;
    }

    private void makeView(Fragment f, ViewGroup box) {
        f.building = true;
        f.view = f.makeView(box);
        f.building = false;
        f.st = 2;
        if (f.child != null) f.child.sync();
    }

    private void up(Fragment f) {
        int to = state;
        if (to >= 1 && f.st == 0) create(f);
        if (to >= 1 && f.st == 1 && !f.fromLayout) {
            ViewGroup box = container(f.id);
            // Without its container the view waits, except inside a parent fragment that is
            // building its own view: then it is built at once and placed when that view exists.
            if (box == null && f.id != 0 && (parent == null || !parent.building)) return;
            makeView(f, box != null || f.id == 0 ? box : new FrameLayout(f.host));
            if (box != null && f.view != null) box.addView(f.view);
        }
        if (to >= 3 && f.st == 2) {
            f.onActivityCreated(f.saved);
            f.saved = null;
            if (f.child != null) f.child.dispatch(3);
            f.st = 3;
        }
        if (to >= 4 && f.st == 3) {
            f.onStart();
            if (f.child != null) f.child.dispatch(4);
            if (f.loaders != null) f.loaders.start();
            f.st = 4;
        }
        if (to >= 5 && f.st == 4) {
            f.onResume();
            if (f.child != null) f.child.dispatch(5);
            f.st = 5;
        }
    }

    private void down(Fragment f, int to) {
        if (f.st == 5 && to < 5) {
            if (f.child != null) f.child.dispatch(4);
            f.onPause();
            f.st = 4;
        }
        if (f.st == 4 && to < 4) {
            if (f.child != null) f.child.dispatch(3);
            f.onStop();
            if (f.loaders != null) f.loaders.stop();
            f.st = 3;
        }
        if (f.st >= 2 && to < 2) {
            if (f.child != null) f.child.dispatch(1);
            f.onDestroyView();
            if (f.view != null && f.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) f.view.getParent()).removeView(f.view);
            }
            f.view = null;
            f.st = 1;
        }
        if (f.st == 1 && to < 1) {
            if (f.child != null) f.child.dispatch(0);
            f.onDestroy();
            if (f.loaders != null) f.loaders.destroy();
            f.loaders = null;
            f.onDetach();
            f.host = null;
            f.st = 0;
        }
    }

    /** The fragments added by code into a container (dialogs and layout fragments are not kept). */
    ArrayList<Bundle> save() {
        ArrayList<Bundle> out = new ArrayList<Bundle>();
        for (Fragment f : list) {
            // Shown dialogs and layout fragments are dropped, so they are gone after recreation.
            // The support library saves every active fragment, dialogs included, and matches
            // layout fragments to their tags again on inflate.
            if (f.fromLayout || f.id == 0) continue;
            Bundle s = f.saved;
            if (f.st > 0) {
                s = new Bundle();
                f.onSaveInstanceState(s);
                if (f.child != null) s.putParcelableArrayList(KEY, f.child.save());
            }
            Bundle b = new Bundle();
            b.putString("class", f.getClass().getName());
            b.putInt("id", f.id);
            b.putString("tag", f.tag);
            b.putBundle("args", f.args);
            b.putBundle("state", s);
            out.add(b);
        }
        return out;
    }

    void restore(ArrayList<Bundle> saved) {
        if (saved == null) return;
        for (Bundle b : saved) {
            Fragment f = make(b.getString("class"));
            f.id = b.getInt("id");
            f.tag = b.getString("tag");
            f.args = b.getBundle("args");
            f.saved = b.getBundle("state");
            add(f);
        }
    }

    /** The host's view factory for a <fragment android:name android:id android:tag/> tag. */
    View inflate(View parentView, Context context, AttributeSet attrs) {
        TypedArray t = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.name, android.R.attr.id, android.R.attr.tag });
        String cls = t.getString(0);
        Fragment f = make(cls != null ? cls : attrs.getAttributeValue(null, "class"));
        // Nothing checks that the tag has an android:id or android:tag. The support library throws
        // IllegalArgumentException when a <fragment> tag has neither and its parent has no id.
        f.id = t.getResourceId(1, 0);
        f.tag = t.getString(2);
        t.recycle();
        f.fromLayout = true;
        f.mgr = this;
        list.add(f);
        create(f);
        makeView(f, (ViewGroup) parentView);
        if (f.id != 0) f.view.setId(f.id);
        up(f);
        return f.view;
    }

    private static Fragment make(String cls) {
        try {
            // setAccessible lets this build fragments whose no-argument constructor is not public.
            // The support library requires a public one and throws Fragment.InstantiationException
            // otherwise.
            Constructor<?> c = Class.forName(cls).getDeclaredConstructor();
            c.setAccessible(true);
            return (Fragment) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot instantiate fragment " + cls, e);
        }
    }
}
