/*
 * Dialog fragment shown on first launch, with a title, a message and one OK button. However it is
 * closed, onDismiss clears the pending action of an ActTimer host, as RatingDialog does, so the
 * activity can go on to show another dialog.
 */
package com.fenredor.ktimer.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.fenredor.ktimer.R;

/**
 * greets the user on the first launch.
 */
public final class WelcomeDialog extends DialogFragment {

    public static WelcomeDialog newInstance() {
        return new WelcomeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        return buildDialog(savedInstance);
    }

    public AppCompatDialog buildDialog(Bundle savedInstance) {
        AlertDialog.Builder mainBuilder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);

        mainBuilder
                .setTitle(R.string.dia_welcome_title)
                .setMessage(R.string.dia_welcome_msg);
        // A null listener makes the button just close the dialog, and closing still runs
        // onDismiss.
        mainBuilder.setPositiveButton(getResources().getText(R.string.dia_welcome_btn_ok), null);

        return mainBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // getActivity is null once the fragment is detached; the instanceof check also skips any
        // host that is not an ActTimer.
        FragmentActivity myActivity = getActivity();
        if (myActivity != null && myActivity instanceof ActTimer)
            ((ActTimer)myActivity).clearActionPending();

        super.onDismiss(dialog);
    }
}
