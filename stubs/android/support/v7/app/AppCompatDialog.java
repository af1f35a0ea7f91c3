// Stand-in for the AppCompat library's AppCompatDialog: a platform AlertDialog.
package android.support.v7.app;

import android.content.Context;

/**
 * The library's AppCompatDialog extends Dialog, not AlertDialog.
 */
public class AppCompatDialog extends android.app.AlertDialog {
    protected AppCompatDialog(Context context, int theme) {
        super(context, theme);
    }
}
