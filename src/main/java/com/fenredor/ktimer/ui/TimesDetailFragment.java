package com.fenredor.ktimer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenredor.ktimer.R;
import com.fenredor.ktimer.db.DbTimesContentProvider;
import com.fenredor.ktimer.db.TimeFormatter;

/**
 * A fragment to edit a Times row.
 */
public final class TimesDetailFragment extends DialogFragment {

    /**
     * -2 marks an undefined row that is never saved or deleted, -1 a new row not yet stored, and
     * any other value an existing row id.
     */
    private long rowId;
    private String itemName;
    private int duration;
    private Long lastUsed;
    private int numUses;

    private EditText nameEdit;
    private Button okButton;

    private NumpadFragment numberPicker;


    /**
     * Listener interface to receive callbacks.
     */
    public interface DetailListener {
        /**
         * Called when the user is done making edits.
         * @param tdf The calling fragment
         */
        void onDone(TimesDetailFragment tdf);

        /**
         * Called when the deletion of a row has been requested.
         * @param tdf The calling fragment
         */
        void onDelete(TimesDetailFragment tdf);
    }

    /**
     * Shared do-nothing listener, so callbacks can be made without null checks before attach and
     * after detach.
     */
    private static DetailListener noOpListener =
            new DetailListener() {
                public void onDone(TimesDetailFragment tdf) {
                }
                public void onDelete(TimesDetailFragment tdf) {
                }
            };

    private DetailListener listener = noOpListener;

    /**
     * Save the given state into the bundle.
     * @param bdl Bundle to be saved into.
     * @param rowId Sets the "_id" field in the bundle.  Use -1 for a new row.
     * @param itemName Sets the "name" field in the bundle.
     * @param durationSeconds Sets the "duration" field in the bundle.
     * @param lastUsed Sets the "last_used" field in the bundle.
     * @param numUses Sets the "num_uses" field in the bundle.
     */
    static void saveToBundle(Bundle bdl,
                                   long rowId, String itemName,
                                   int durationSeconds,
                                   long lastUsed, int numUses) {
        bdl.putLong("_id", rowId);
        bdl.putString("name", itemName);
        bdl.putInt("duration", durationSeconds);
        bdl.putLong("last_used", lastUsed);
        bdl.putInt("num_uses", numUses);
    }

    /**
     * After changes, update the enabled status of the "done" button.
     */
    private void updateOkButton() {
        // The done button stays disabled unless the name has at least one non-blank character.
        boolean isEnabled = false;

        if (okButton != null) {
            if (nameEdit != null) {
                Editable e = nameEdit.getText();
                if (e != null) {
                    String s = e.toString();
                    if (s != null) {
                        s = s.trim();
                        if (s != null && !s.equals("")) {
                            isEnabled = true;
                        }
                    }
                }
            }
            okButton.setEnabled(isEnabled);
        }
    }

    /**
     * Unless the row is undefined, insert it as a new row or update the existing one.
     */
    private void saveChanges() {

        // An undefined row (-2) writes nothing.
        if (rowId == -2) {
            return;
        }

        // An empty name after trimming is stored as NULL, not as an empty string.
        String nm = nameEdit.getText().toString().trim();

        // update value of duration
        int dur = 1;
        if (numberPicker != null) {
            dur = numberPicker.getTotalSeconds();
        }

        ContentValues values = new ContentValues();
        if (!nm.equals("")) {
            values.put("name", nm);
        } else {
            values.putNull("name");
        }
        values.put("duration", dur);

        // A new row starts with zero uses and -1 as its last-used time; inserts and updates are
        // both queued without waiting for a result.
        if (rowId == -1) {
            // new row so other values matter

            // but they will always be this
            values.put("num_uses", 0);
            values.put("last_used", -1);
            DbWriteTask.enqueue(DbWriteTask.INSERT,
                    getActivity().getContentResolver(),
                    DbTimesContentProvider.CONTENT_URI, values);
        } else {
            // An existing row is addressed by appending its id to the content URI, e.g.
            // CONTENT_URI + "/42".
            Uri uri = Uri.parse(DbTimesContentProvider.CONTENT_URI + "/" + rowId);
            DbWriteTask.enqueue(DbWriteTask.UPDATE,
                    getActivity().getContentResolver(),
                    uri, values);
        }
    }

    /**
     * Restore our data fields from the given Bundle.
     */
    private void restoreState(Bundle bdl) {
        // Missing keys read as 0, so a bundle without "_id" yields row 0, which counts as an
        // existing row.
        rowId = bdl.getLong("_id");
        itemName = bdl.getString("name");
        duration = bdl.getInt("duration");
        lastUsed = bdl.getLong("last_used");
        numUses = bdl.getInt("num_uses");

        // Any id below -2 is folded into the undefined marker.
        if (rowId < -2) {
            rowId = -2;
        }

        // Use count is clamped to 0..999000.
        if (numUses < 0) {
            numUses = 0;
        }
        if (numUses > 999000) {
            numUses = 999000;
        }

        // Duration is clamped to 1 second .. 4 hours (14400 seconds).
        if (duration < 1) {
            duration = 1;
        }
        if (duration > (4 * 3600)) {
            duration = (4 * 3600);
        }

    }

    /**
     * If the row data is defined, ask the database service to delete it.
     */
    void deleteItem() {
        // Only rows already stored (id 0 or above) are deleted.
        if (rowId == -2 || rowId == -1) {
            // if the item is undefined or it is a non-persisted item, no deletion is required
            return;
        }

        Uri uri = Uri.parse(DbTimesContentProvider.CONTENT_URI + "/" + rowId);

        DbWriteTask.enqueue(DbWriteTask.DELETE,
                getActivity().getContentResolver(),
                uri, null);
    }


    /**
     * Creates the view from a layout resource and returns it.
     */
    @Override
    public View onCreateView(LayoutInflater lytInflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rtv;

        Log.v("", "onCreateView");

        rtv = lytInflater.inflate(R.layout.frag_times_detail, container, false);

        nameEdit = (EditText) rtv.findViewById(R.id.edit_val_name);
        VwChildAlignScroll alignScroll =
                (VwChildAlignScroll) rtv.findViewById(R.id.scroller);

        TextView txvUses = (TextView) rtv.findViewById(R.id.detail_num_uses_txt);
        TextView txvLast = (TextView) rtv.findViewById(R.id.detail_last_used_text);

        // A fresh number picker is added only on first creation; after recreation the one the
        // fragment manager restored is reused.
        FragmentManager childManager = getChildFragmentManager();
        if (savedInstanceState == null) {
            numberPicker = new NumpadFragment();
            childManager.beginTransaction().add(R.id.num_edit_container,
                    numberPicker).commit();
        } else {
            numberPicker = (NumpadFragment) childManager.findFragmentById(
                    R.id.num_edit_container);
        }

        if (numberPicker != null) {
            // The duration and the name are pushed into the widgets only on first creation, so
            // restored user edits are not overwritten.
            if (savedInstanceState == null) {
                numberPicker.setTimeSeconds(duration);
            }
            numberPicker.setAlignScroll(alignScroll);
        }

        if (savedInstanceState == null) {
            nameEdit.setText(itemName);
        }

        // The last-used line is filled only when the item has been used at least once.
        if (numUses == 0) {
            txvUses.setText(getResources().getString(R.string.txt_val_never_used));
        } else {
            if (numUses == 1) {
                txvUses.setText(getResources().getString(R.string.txt_val_num_uses_pre)
                        + TimeFormatter.formatUses(numUses)
                        + getResources().getString(R.string.txt_val_num_uses_post_single));
            } else {
                txvUses.setText(getResources().getString(R.string.txt_val_num_uses_pre)
                        + TimeFormatter.formatUses(numUses)
                        + getResources().getString(R.string.txt_val_num_uses_post));
            }

            txvLast.setText(getResources().getString(R.string.txt_val_last_used)
                    + TimeFormatter.formatLastUsed(lastUsed));
        }

        okButton = (Button) rtv.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Done saves first, then notifies; cancel below only notifies.
                if (rowId != -2) {
                    saveChanges();
                }
                listener.onDone(TimesDetailFragment.this);
            }
        });
        updateOkButton();

        Button btnDelete = (Button) rtv.findViewById(R.id.btn_delete);
        // New and undefined rows have nothing stored to delete, so the button is hidden.
        if (rowId == -1 || rowId == -2) {
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete?")
                            .setMessage("Please confirm the deletion of '"
                                    + nameEdit.getText() + "'?")
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The fragment does not delete here; the listener decides,
                                    // e.g. by calling deleteItem().
                                    listener.onDelete(TimesDetailFragment.this);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        }

        Button cancelButton = (Button) rtv.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            /**
             * Cancel (with no save).
             * @param vView the event does not depend on the triggering view.
             **/
            public void onClick(View vView) {
                listener.onDone(TimesDetailFragment.this);
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // nothing
            }
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
                // nothing
            }

            public void onTextChanged(CharSequence s,
                    int start, int before, int count) {
                updateOkButton();
            }
        });

        return rtv;
    }

    /**
     * @param activity the activity to which this fragment is being attached
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // An activity that does not implement DetailListener leaves the no-op listener in place.
        if (activity instanceof DetailListener) {
            listener = (DetailListener) activity;
        }
    }

    /**
     * Restore the name, duration and usage data of the item.
     * @param bdl If non-null, then a saved instance state.
     */
    @Override
    public void onCreate(Bundle bdl) {

        super.onCreate(bdl);

        // Set before restoring so the fragment counts as undefined until a bundle provides an id.
        rowId = -2; // indicate invalid row

        // If recreating from a previous state, then restore from the saved data.
        // Otherwise, restore based on the arguments that were provided for this fragment.
        if (bdl != null) {
            restoreState(bdl);
        } else {
            // Without saved state the fragment arguments are used; they are expected to be filled
            // by saveToBundle.
            Bundle bundle = getArguments();
            restoreState(bundle);
        }
    }

    /**
     * Reset the listener to the no-op listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so no callbacks reach an activity that has gone.
        listener = noOpListener;
    }

    /**
     * Save current state data.
     * @param outState A place to store the state object.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the restored fields are saved, so the name typed but not yet saved is not part of
        // this bundle.
        saveToBundle(outState, rowId, itemName,
                duration, lastUsed, numUses);
    }

    /**
     * Simple handler to queue Times database changes.
     */
    private static class DbWriteTask extends AsyncTask<DbWriteTask.WriteRequest, Void, Integer> {

        /** Specify an update operation. */
        private static final int UPDATE = 1;
        /** Specify an insert operation. */
        private static final int INSERT = 0;
        /** Specify delete operation. */
        private static final int DELETE = 2;

        /**
         * Enqueue an operation to change the Times database.
         * @param op Required type of operation
         * @param resolver used to provide access to the content provider
         * @param uri the address of the row, including the id if it is an existing row
         * @param values the information for any added or changed row
         */
        private static void enqueue(int op, ContentResolver resolver,
                                    Uri uri, ContentValues values) {
            WriteRequest wOp = new WriteRequest(op, resolver, uri, values);
            DbWriteTask wrt = new DbWriteTask();
            wrt.execute(wOp);
        }

        @Override
        protected Integer doInBackground(WriteRequest...wrrs) {
            return runOperation(wrrs);
        }

        protected Integer runOperation(WriteRequest... wrrs) {
            // Requests lacking a resolver or a URI are dropped without any write.
            if (wrrs.length < 1 || wrrs[0].resolver == null
                    || wrrs[0].uri == null) {
                return null;
            }

            switch(wrrs[0].op) {
                case INSERT:
                    // An insert without values is skipped; update and delete have no such check.
                    if (wrrs[0].values != null) {
                        // ignore result
                        wrrs[0].resolver.insert(
                                wrrs[0].uri, wrrs[0].values);
                    }
                    break;
                case UPDATE:
                    // ignore result
                    wrrs[0].resolver.update(
                            wrrs[0].uri, wrrs[0].values, null, null);
                    break;
                case DELETE:
                    wrrs[0].resolver.delete(
                            wrrs[0].uri, null, null);
                    break;
                default:
                    break;
            }
            return (null);
        }

        /**
         * One request for a database operation.
         * A wrapper for parameters that will be passed to the database task.
         */
        private static class WriteRequest {
            private int op;
            private ContentResolver resolver;
            private Uri uri;
            private ContentValues values;

            private WriteRequest(int op, ContentResolver resolver,
                                 Uri uri, ContentValues values) {
                this.op = op;
                this.resolver = resolver;
                this.uri = uri;
                this.values = values;
            }
        }
    }
}
