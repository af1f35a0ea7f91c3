package com.fenredor.ktimer.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.fenredor.ktimer.R;

/**
 * asks the user to rate the app and opens its store page.
 */
public class RatingDialog extends AnalyticsFragment {

    /** opens the app's store page, or shows a toast when no store app is there */
    static void openStorePage(Context hostContext) {
        if (hostContext == null) {
            return;
        }
        try {
            hostContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + hostContext.getPackageName())));
        } catch (ActivityNotFoundException noStore) {
            Toast.makeText(hostContext, R.string.toast_no_market, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Dialog c(Bundle savedInstance) {
        return buildDialog(savedInstance);
    }

    public android.support.v7.app.l buildDialog(Bundle savedInstance) {
        android.support.v7.app.b.a_2 mainBuilder = new android.support.v7.app.b.a_2(l(),
                R.style.AppCompatAlertDialogStyle);

        mainBuilder
                .a(R.string.dia_rating_title)
                .b(R.string.dia_rating_msg);

        mainBuilder
                .a(Html.fromHtml("<b>" + m().getText(R.string.dia_rating_btn_rate) + "</b>"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                logEvent("rating", "rate");
                                openStorePage(l());
                            }
                        })
                .b(R.string.generic_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                logEvent("rating", "later");
                            }
                        });

        return mainBuilder.b();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // allow to open further dialogs
        android.support.v4.a.m myActivity = l();
        if (myActivity != null && myActivity instanceof ActTimer)
            ((ActTimer)myActivity).clearActionPending();

        super.onDismiss(dialog);
    }
}
