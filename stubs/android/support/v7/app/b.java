// Stand-in for the AppCompat library's AlertDialog (obfuscated name b) and its Builder (nested a_2).
// The builder fills a platform AlertDialog subclass directly.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class b extends l {
    protected b(Context context, int theme) {
        super(context, theme);
    }

    public static class a_2 {
        private final b dialog;

        public a_2(Context context, int theme) {
            dialog = new b(context, theme);
        }

        /** The themed context to inflate the dialog's views with. */
        public Context a() {
            return dialog.getContext();
        }

        /** Title. */
        public a_2 a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** Message. */
        public a_2 b(int messageId) {
            dialog.setMessage(a().getText(messageId));
            return this;
        }

        /** Custom view. */
        public a_2 b(View view) {
            dialog.setView(view);
            return this;
        }

        /** Positive button. */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** Negative button. */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a().getText(textId), listener);
            return this;
        }

        /** Single-choice list; a click reports the position to the listener. */
        public a_2 a(CharSequence[] items, int checked, final DialogInterface.OnClickListener listener) {
            ListView list = new ListView(a());
            list.setAdapter(new ArrayAdapter<CharSequence>(a(), android.R.layout.simple_list_item_single_choice, items));
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (checked >= 0) {
                list.setItemChecked(checked, true);
            }
            list.setOnItemClickListener((parent, view, position, id) -> listener.onClick(dialog, position));
            dialog.setView(list);
            return this;
        }

        /** Creates the dialog. */
        public b b() {
            return dialog;
        }
    }
}
