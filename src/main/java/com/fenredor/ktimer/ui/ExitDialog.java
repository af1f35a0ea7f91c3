package com.fenredor.ktimer.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.R;

/**
 * offers an exit button.
 * includes a skip checkbox that updates the settings when checked.
 */
public final class ExitDialog extends DialogFragment {

	private CheckBox skipCheckBox;

	/** creates a dialog for the given state. the dialog is then freed by the system */
	@Override @SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstance) {
		return buildDialog(savedInstance);
	}


	/**
	 * creates the actual dialog.
	 *
	 * @param savedInstance the state of a previously saved dialog if given
	 * @return the created dialog that is not shown if this method is called
	 */
	@SuppressLint("InflateParams")
	public AppCompatDialog buildDialog(Bundle savedInstance) {
		AlertDialog.Builder mainBuilder = new AlertDialog.Builder(getActivity(),
				R.style.AppCompatAlertDialogStyle);
		View view = LayoutInflater.from(mainBuilder.getContext()).inflate(
				R.layout.dia_exit_vw, null);

		// Held in a field so both button handlers read the checkbox state at click time.
		skipCheckBox = (CheckBox) view.findViewById(R.id.btnSkip);

		// finally, create the builder and the created dialog

		mainBuilder.setView(view);
		mainBuilder.setTitle(R.string.dia_exit_title);
		mainBuilder
				.setPositiveButton(Html.fromHtml("<b>"
						+ getResources().getText(R.string.generic_btn_exit)
						+ "</b>"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						FragmentActivity actHost = getActivity();
						if (actHost == null) {
							return;
						}

						// update the preferences accordingly

						if (skipCheckBox != null && skipCheckBox.isChecked()) {
							android.app.Application myApplication = actHost.getApplication();

							if (myApplication != null && myApplication instanceof KTimerApp) {
								KTimerApp applicationStore = (KTimerApp)myApplication;
								AppSettings mySettings = applicationStore.getPrefs();

								mySettings.setConfirmExit(false);
							}
						}

						// execute the exit of the activity

						if (actHost instanceof ActTimer) {
							((ActTimer)actHost).exitApp();
						}
					}
				})

				.setNegativeButton(R.string.generic_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FragmentActivity actHost = getActivity();
						if (actHost == null) {
								return;
						}

						// update the preferences accordingly

						if (skipCheckBox != null && skipCheckBox.isChecked()) {
							android.app.Application myApplication = actHost.getApplication();

							if (myApplication != null && myApplication instanceof KTimerApp) {
								KTimerApp applicationStore = (KTimerApp) myApplication;
								AppSettings mySettings = applicationStore.getPrefs();

								mySettings.setConfirmExit(false);
							}
						}
					}
				});

		return mainBuilder.create();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// permit access to other dialogs again

		FragmentActivity myActivity = getActivity();
		// Runs on every dismissal so the host accepts new dialog actions again.
		if (myActivity != null && myActivity instanceof ActTimer)
			((ActTimer)myActivity).clearActionPending();

		super.onDismiss(dialog);
	}
}
