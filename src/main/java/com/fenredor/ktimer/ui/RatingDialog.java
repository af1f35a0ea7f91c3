/*
 * Builds an alert dialog that asks for a rating. The positive button logs a "rate" event and opens
 * the store page through openStorePage; the negative button only logs "later". Whichever way the
 * dialog closes, onDismiss tells an ActTimer host to clear its pending action, so the host can
 * open further dialogs.
 */
package com.fenredor.ktimer.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.widget.Toast;

import com.fenredor.ktimer.R;

/**
 * asks the user to rate the app and opens its store page.
 */
public class RatingDialog extends AnalyticsFragment {

    /** opens the app's store page, or shows a toast when no store app is there */
    static void openStorePage(Context hostContext) {
        // The click handler passes getActivity(), which is null once the fragment is detached; in
        // that case nothing happens.
        if (hostContext == null) {
            return;
        }
        try {
            // The market scheme is handled by an installed store app; when there is none,
            // startActivity throws ActivityNotFoundException, which is caught below.
            hostContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + hostContext.getPackageName())));
        } catch (ActivityNotFoundException noStore) {
            Toast.makeText(hostContext, R.string.toast_no_market, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        return buildDialog(savedInstance);
    }

    public AppCompatDialog buildDialog(Bundle savedInstance) {
        AlertDialog.Builder mainBuilder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);

        mainBuilder
                .setTitle(R.string.dia_rating_title)
                .setMessage(R.string.dia_rating_msg);

        // The rate label is wrapped in bold markup and parsed with Html.fromHtml, so it shows in
        // bold while the cancel label stays plain.
        mainBuilder
                .setPositiveButton(Html.fromHtml("<b>" + getResources().getText(R.string.dia_rating_btn_rate) + "</b>"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                logEvent("rating", "rate");
                                // The activity is read at click time, not when the dialog was
                                // built, so this gets null if the fragment was detached in
                                // between.
                                openStorePage(getActivity());
                            }
                        })
                .setNegativeButton(R.string.generic_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                logEvent("rating", "later");
                            }
                        });

        return mainBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // allow to open further dialogs
        FragmentActivity myActivity = getActivity();
        // This runs on every dismissal, whether it came from a button, a back press or a touch
        // outside the dialog.
        if (myActivity != null && myActivity instanceof ActTimer)
            ((ActTimer)myActivity).clearActionPending();

        super.onDismiss(dialog);
    }
}
