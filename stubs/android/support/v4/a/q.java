// Stand-in for the support library's FragmentManager (obfuscated name q) and its transaction.
// Holds the fragments of an activity (m) or of a parent fragment (child manager), moves each one
// to the manager's state, saves and restores the ones added by code, and inflates <fragment> tags.
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class q {
    static final String KEY = "stub:fragments";
    private final m act;
    private final l parent;
    private final ArrayList<l> list = new ArrayList<l>();
    /** The state fragments are moved to (see l.st); 1 lets views be built where the container exists. */
    int state;

    q(m act, l parent) {
        this.act = act;
        this.parent = parent;
    }

    /** findFragmentByTag. */
    public l a(String tag) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(list.get(i).tag)) return list.get(i);
        }
        return null;
    }

    /** findFragmentById. */
    public l a(int id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == id) return list.get(i);
        }
        return null;
    }

    /** beginTransaction. */
    public Transaction a() {
        return new Transaction();
    }

    /** popBackStack(name, flags): nothing is ever put on a back stack, so there is nothing to pop. */
    public void a(String name, int flags) {
    }

    /** popBackStack(): as above. */
    public void b() {
    }

    public final class Transaction {
        private final ArrayList<l> adds = new ArrayList<l>();

        public Transaction a(int containerId, l fragment, String tag) {
            fragment.id = containerId;
            fragment.tag = tag;
            adds.add(fragment);
            return this;
        }

        public Transaction a(int containerId, l fragment) {
            return a(containerId, fragment, null);
        }

        public Transaction a(l fragment, String tag) {
            return a(0, fragment, tag);
        }

        /** commit: runs at once. */
        public void a() {
            for (l f : adds) add(f);
            adds.clear();
        }
    }

    private m host() {
        return parent == null ? act : parent.host;
    }

    void add(l f) {
        f.mgr = this;
        list.add(f);
        up(f);
    }

    void remove(l f) {
        if (list.remove(f)) {
            down(f, 0);
            f.mgr = null;
        }
    }

    void dispatch(int s) {
        state = s;
        for (l f : new ArrayList<l>(list)) {
            if (f.st < s) up(f);
            else if (f.st > s) down(f, s);
        }
    }

    /** Builds the views whose container now exists and places the ones built ahead of it. */
    void sync() {
        for (l f : new ArrayList<l>(list)) {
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

    private void create(l f) {
        f.host = host();
        f.a((Activity) f.host);
        f.a(f.saved);
        ArrayList<Bundle> kids = f.saved == null ? null : f.saved.<Bundle>getParcelableArrayList(KEY);
        if (kids != null) f.o().restore(kids);
        if (f.child != null) f.child.dispatch(1);
        f.st = 1;
    }

    private void makeView(l f, ViewGroup box) {
        f.building = true;
        f.view = f.makeView(box);
        f.building = false;
        f.st = 2;
        if (f.child != null) f.child.sync();
    }

    private void up(l f) {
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
            f.i(f.saved);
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

    private void down(l f, int to) {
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
            f.e();
            f.host = null;
            f.st = 0;
        }
    }

    /** The fragments added by code into a container (dialogs and layout fragments are not kept). */
    ArrayList<Bundle> save() {
        ArrayList<Bundle> out = new ArrayList<Bundle>();
        for (l f : list) {
            if (f.fromLayout || f.id == 0) continue;
            Bundle s = f.saved;
            if (f.st > 0) {
                s = new Bundle();
                f.e(s);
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
            l f = make(b.getString("class"));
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
        l f = make(cls != null ? cls : attrs.getAttributeValue(null, "class"));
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

    private static l make(String cls) {
        try {
            Constructor<?> c = Class.forName(cls).getDeclaredConstructor();
            c.setAccessible(true);
            return (l) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot instantiate fragment " + cls, e);
        }
    }
}
