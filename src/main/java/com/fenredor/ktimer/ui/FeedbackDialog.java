package com.fenredor.ktimer.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.widget.Toast;

import com.fenredor.ktimer.R;

/**
 * implements a dialog that allows the user to send
 * some feedback.
 */
public final class FeedbackDialog extends AnalyticsFragment {

	/**
	 * creates the feedback e-mail intent and
	 * launches a chooser to send it
	 *
	 * @param hostContext the context calling the dialog
	 */
	public static void sendFeedbackEmail(Context hostContext) {

		// precondition: context is given

		if (hostContext == null) {
			// Without a context no resources or activity can be reached, so nothing is sent.
			return;
		}

		// obtain the android resources

		Resources appResources = hostContext.getResources();

		// open the emailer and show the resulting intent

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType(appResources.getString(R.string.intent_type_email));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				appResources.getString(R.string.feedback_mail_subject));
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[]{appResources.getString(R.string.feedback_mail_adress)});


		// query everything about application and Android version

		String appVersionName = "<unknown>";
		int appVersionCode = -1;

		// If the package lookup fails, the report keeps "<unknown>" and -1 as the version.
		try {
			PackageManager appVersions = hostContext.getPackageManager();
			if (appVersions != null) {
				String appPackage = hostContext.getPackageName();
				if (appPackage != null) {
					PackageInfo appVersionInfo = appVersions.getPackageInfo(appPackage, 0);
					if (appVersionInfo != null) {

						appVersionName = appVersionInfo.versionName;
						appVersionCode = appVersionInfo.versionCode;

					}
				}
			}
		} catch (PackageManager.NameNotFoundException hostNotFound) {
			// keep the unknown version values
		}

		// The bracketed header collects the app version, API level, memory class and device as
		// "key=value;" pairs before the user's message.
		String appDetails = "[App-version=" + appVersionName + "/" + appVersionCode + ";";

		// append API-level

		appDetails += "API-level=" + Build.VERSION.SDK + ";";

		// append heapsize

		int vmHeapSize = 0;
		ActivityManager activityManager = (ActivityManager)
				hostContext.getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager != null) {
			// getMemoryClass reports the per-app heap limit in megabytes; 0 stays in the report
			// when the service is not available.
			vmHeapSize = activityManager.getMemoryClass();
		}
		appDetails += "mClass=" + vmHeapSize + ";";

		// append device details

		appDetails += "Device=" + Build.MODEL + "/" + Build.PRODUCT + "]\n";

		emailIntent.putExtra(Intent.EXTRA_TEXT,
				appDetails + "\n" +
						appResources.getString(R.string.feedback_mail_msg));


		// The chooser throws when no app handles the send intent; a toast then shows in place of
		// the crash.
		try {
			hostContext.startActivity(Intent.createChooser(emailIntent,
					appResources.getString(R.string.feedback_chooser_title)));

		} catch (ActivityNotFoundException alarmFailureException) {
			Toast.makeText(hostContext,
					appResources.getString(R.string.toast_no_email_client),
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Action codes: 0 cancel button, 1 cancel by back or outside touch, 2 send; other codes are
	 * not logged.
	 */
	private void trackFeedbackAction(int whatWasDone) {

		String feedbackAction = null;

		switch (whatWasDone) {

			case 0:
				feedbackAction = "back";
				break;

			case 1:
				feedbackAction = "backHw";
				break;

			case 2:
				feedbackAction = "contact";
				break;

		}

		if (feedbackAction != null) {
			logEvent("feedback", feedbackAction);
		}
	}


	/** creates a dialog for the given state. the dialog is then freed by the system */
	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		return buildDialog(savedInstance);
	}


	/**
	 * creates the actual dialog.
	 *
	 * @param savedInstance the state of a previously saved dialog if given
	 * @return the created dialog that is not shown if this method is called
	 */
	public AppCompatDialog buildDialog (Bundle savedInstance) {
		AlertDialog.Builder mainBuilder = new AlertDialog.Builder(getActivity(),
				R.style.AppCompatAlertDialogStyle);

		// build the result dialogs messages and button handlers, and
		// return the configured builder

		mainBuilder
				.setTitle(R.string.dia_feedback_title)
				.setMessage(R.string.dia_feedback_msg);

		mainBuilder
				.setPositiveButton(Html.fromHtml("<b>" + getResources().
						getText(R.string.dia_feedback_btn_send)
						+ "</b>"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								trackFeedbackAction(2);
								// getActivity() may be null after detachment; sendFeedbackEmail then
								// returns without doing anything.
								sendFeedbackEmail(getActivity());
							}
						})
				.setNegativeButton(R.string.generic_btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								trackFeedbackAction(0);
							}
						});

		// create the resulting dialog

		return mainBuilder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel also dismisses the dialog, so onDismiss runs as well and the pending action is
		// cleared.
		trackFeedbackAction(1);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// allow to open further dialogs

		FragmentActivity myActivity = getActivity();
		if (myActivity != null && myActivity instanceof ActTimer)
			((ActTimer)myActivity).clearActionPending();

		super.onDismiss(dialog);
	}
}
