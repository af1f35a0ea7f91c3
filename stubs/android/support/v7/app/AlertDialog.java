// Stand-in for the AppCompat library's AlertDialog and its Builder.
// The builder fills a platform AlertDialog subclass directly.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends AppCompatDialog {
    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context, int theme) {
            dialog = new AlertDialog(context, theme);
        }

        /** The themed context to inflate the dialog's views with. */
        public Context getContext() {
            return dialog.getContext();
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            dialog.setMessage(getContext().getText(messageId));
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(textId), listener);
            return this;
        }

        /** Single-choice list; a click reports the position to the listener. */
        public Builder setSingleChoiceItems(CharSequence[] items, int checked, final DialogInterface.OnClickListener listener) {
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_single_choice, items));
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (checked >= 0) {
                list.setItemChecked(checked, true);
            }
            list.setOnItemClickListener((parent, view, position, id) -> listener.onClick(dialog, position));
            dialog.setView(list);
            return this;
        }

        /**
         * In AppCompat, each create() builds a new dialog from the builder's settings; this stub
         * returns the one dialog the setters have already filled, so repeated calls give the same
         * instance.
         */
        public AlertDialog create() {
            return dialog;
        }
    }
}
