// Stand-in for the AppCompat library's dialog class (obfuscated name l): a platform AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;

public class l extends AlertDialog {
    protected l(Context context, int theme) {
        super(context, theme);
    }
}
