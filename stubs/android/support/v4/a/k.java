// Stand-in for the support library's DialogFragment (obfuscated name k). Shown under a tag (no
// container) it builds a platform Dialog: the one from c(Bundle) (onCreateDialog), or else a plain
// android.app.Dialog holding the view from a(LayoutInflater, ViewGroup, Bundle). Added into a
// container it behaves as a plain fragment.
package android.support.v4.a;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class k extends l implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private Dialog dlg;
    private int theme;
    private boolean viewGone;

    /** show(manager, tag). */
    public void a(q manager, String tag) {
        manager.a().a(this, tag).a();
    }

    /** dismiss: the dialog's dismissal then removes the fragment. */
    public void a() {
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
        else if (mgr != null) mgr.remove(this);
    }

    /** dismissAllowingStateLoss. */
    public void b() {
        a();
    }

    /** getDialog: null when not showing. */
    public Dialog c() {
        return dlg;
    }

    /** onCreateDialog: null means a plain Dialog holding the fragment's view. */
    public Dialog c(Bundle savedInstanceState) {
        return null;
    }

    /** setStyle(style, theme): the theme of the plain Dialog. */
    public void a(int style, int theme) {
        this.theme = theme;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removed after the subclass's own handling has run, as a later commit would be.
        final q from = mgr;
        if (!viewGone && from != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    from.remove(k.this);
                }
            });
        }
    }

    @Override
    View makeView(ViewGroup container) {
        if (id != 0) return super.makeView(container);
        dlg = c(saved);
        if (dlg == null) dlg = new Dialog(host, theme);
        View v = a(LayoutInflater.from(dlg.getContext()), null, saved);
        if (v != null) dlg.setContentView(v);
        dlg.setOwnerActivity(host);
        dlg.setOnCancelListener(this);
        dlg.setOnDismissListener(this);
        viewGone = false;
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dlg != null) dlg.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dlg != null) dlg.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dlg != null) {
            viewGone = true;
            dlg.dismiss();
            dlg = null;
        }
    }
}
