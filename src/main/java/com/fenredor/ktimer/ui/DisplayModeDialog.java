package com.fenredor.ktimer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.R;

/**
 * shows the user a list of display types to select the mode
 * the app should run on / the display its graphics appear on.
 */
public final class DisplayModeDialog extends DialogFragment {
	DisplayModeDialog.OnDisplayModeSelectedListener listener;
	/**
	 * -1 marks no preselected entry in the single-choice list.
	 */
	private int selectedIndex = -1;

	/**
	 * the creator method. creates a new dialog instance with the dialogs
	 * parameters being set.
	 *
	 * @param selectedMode the mode that is already selected by the system
	 * @return a new instance of the dialog. the selection presets are already set.
	 */
	public static DisplayModeDialog newInstance(AppSettings.ScreenMode selectedMode) {

		DisplayModeDialog instance = new DisplayModeDialog();
		instance.setDisplayMode(selectedMode);

		return instance;
	}

	/**
	 * listener interface that hosts must implement to live on the events
	 * given here.
	 */
	interface OnDisplayModeSelectedListener {

		/**
		 * fires if the user selected a display mode.
		 *
		 * @param mode the display mode the user selected.
		 */
		void onDisplayModeSelected(AppSettings.ScreenMode mode);
	}

	/**
	 * handle the dialogs attachment sequence by trying to obtain a reference
	 * to the caller.
	 *
	 * if this succeeds, the activity is notified if the user selects
	 * a display mode.
	 *
	 * @param theActivity the activity to which this dialog will be attached,
	 *                    and started.
	 */
	@Override
	public void onAttach(Activity theActivity) {

		// store the activity calling us if it supports
		// the necessary interface methods.

		super.onAttach(theActivity);
		// An activity that does not implement the interface is not stored, so selections are then
		// only closed, not reported.
		if (theActivity instanceof DisplayModeDialog.OnDisplayModeSelectedListener) {
			listener = (DisplayModeDialog.OnDisplayModeSelectedListener) theActivity;

			Log.v("", "onAttach: Activity registered as listener");
		}
	}

	/**
	 * preselects the given display type as initial setting in the
	 * display selection dialog.
	 *
	 * @param selectedMode the mode that shall be preselected
	 */
	void setDisplayMode(AppSettings.ScreenMode selectedMode) {
		Bundle intent = new Bundle();

		// The mode is stored as its ordinal in the arguments; the click handler maps the list
		// position back through ScreenMode.values(), so the string array order must match the enum
		// order.
		intent.putInt("com.fenredor.c", selectedMode.ordinal());
		setArguments(intent);
	}

	/** creates a dialog for the given state. the dialog is then freed by the system */
	@Override
	@SuppressLint("NewApi")
	public Dialog onCreateDialog(Bundle savedInstance) {
		return buildDialog(savedInstance);
	}


	/** persists the dialogs state */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The current index is saved under the same key as the argument, so restoring reads it
		// back the same way.
		outState.putInt("com.fenredor.c", selectedIndex);

		super.onSaveInstanceState(outState);
	}

	/**
	 * creates the actual dialog.
	 *
	 * @param savedInstance the state of a previously saved dialog if given
	 * @return the created dialog that is not shown if this method is called
	 */
	@SuppressLint("NewApi")
	public AppCompatDialog buildDialog(Bundle savedInstance) {

		// obtain the input state to the dialog

		Bundle intentInstance = getArguments();
		if (intentInstance != null) {
			selectedIndex = intentInstance.getInt("com.fenredor.c", selectedIndex);
		}
		if (savedInstance != null) {
			selectedIndex = savedInstance.getInt("com.fenredor.c", selectedIndex);
		}

		// obtain the built-in list of display modes and
		// build a sequence of CharSequences to provide for the
		// dialog creator

		String[] displayModes = getResources().getStringArray(R.array.dia_display_entries);
		String[] displayInfos = getResources().getStringArray(R.array.dia_display_bylines);

		CharSequence[] modeCharSequences = new CharSequence[displayModes.length];
		for (int e = 0; e < displayModes.length; e++) {
			// Bylines are optional per entry: a shorter bylines array or a null entry gives the
			// plain mode name only.
			if (e >= displayInfos.length || displayInfos[e] == null) {
				modeCharSequences[e] = displayModes[e];

			} else {
				SpannableString displayInfo = new SpannableString(displayInfos[e]);
				// The byline is drawn at two thirds of the size of the mode name below it.
				displayInfo.setSpan(new RelativeSizeSpan(2f/3f), 0, displayInfo.length(), 0);

				modeCharSequences[e] = TextUtils.concat(displayModes[e], "\n", displayInfo);
			}
		}

		// finally, create the builder and the created dialog

		AlertDialog.Builder mainBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		mainBuilder.setTitle(R.string.dia_display_title)
				.setSingleChoiceItems(modeCharSequences, selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// notify the host activity of the new selection

						if (listener != null) {
							// which is the list position, valid as a ScreenMode only while the
							// entries array and the enum have the same length and order.
							listener.onDisplayModeSelected(AppSettings.ScreenMode.values()[which]);
						}

						// finally, close the dialog

						dismiss();
					}
				});

		return mainBuilder.create();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// allow to open further dialogs

		FragmentActivity myActivity = getActivity();
		// Every dismissal, whether by selection, back or cancel, ends the host's pending action so
		// another dialog can open.
		if (myActivity != null && myActivity instanceof ActTimer)
			((ActTimer)myActivity).clearActionPending();

		super.onDismiss(dialog);
	}
}
