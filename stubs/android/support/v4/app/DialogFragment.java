// Stand-in for the support library's DialogFragment. Shown under a tag (no container) it builds a
// platform Dialog: the one from onCreateDialog, or else a plain android.app.Dialog holding the view
// from onCreateView. Added into a container it behaves as a plain fragment.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private Dialog dlg;
    private int theme;
    private boolean viewGone;

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    /** The dialog's dismissal then removes the fragment. */
    public void dismiss() {
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
        else if (mgr != null) mgr.remove(this);
    }

    public void dismissAllowingStateLoss() {
        dismiss();
    }

    /** Null when not showing. */
    public Dialog getDialog() {
        return dlg;
    }

    /** Null means a plain Dialog holding the fragment's view. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }

    /** The theme is the plain Dialog's. */
    public void setStyle(int style, int theme) {
        // The style argument is ignored in this stub. The support library's DialogFragment applies
        // it, so STYLE_NO_TITLE drops the title there but not here.
        this.theme = theme;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removed after the subclass's own handling has run, as a later commit would be.
        final FragmentManager from = mgr;
        if (!viewGone && from != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    from.remove(DialogFragment.this);
                }
            });
        }
    }

    @Override
    View makeView(ViewGroup container) {
        if (id != 0) return super.makeView(container);
        dlg = onCreateDialog(saved);
        if (dlg == null) dlg = new Dialog(host, theme);
        View v = onCreateView(LayoutInflater.from(dlg.getContext()), null, saved);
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
