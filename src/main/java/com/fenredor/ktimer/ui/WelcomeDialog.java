package com.fenredor.ktimer.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenredor.ktimer.R;

/**
 * greets the user on the first launch.
 */
public final class WelcomeDialog extends android.support.v4.a.k {

    public static WelcomeDialog newInstance() {
        return new WelcomeDialog();
    }

    @Override
    public Dialog c(Bundle savedInstance) {
        return buildDialog(savedInstance);
    }

    public android.support.v7.app.l buildDialog(Bundle savedInstance) {
        android.support.v7.app.b.a_2 mainBuilder = new android.support.v7.app.b.a_2(l(),
                R.style.AppCompatAlertDialogStyle);

        mainBuilder
                .a(R.string.dia_welcome_title)
                .b(R.string.dia_welcome_msg);
        mainBuilder.a(m().getText(R.string.dia_welcome_btn_ok), null);

        return mainBuilder.b();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        android.support.v4.a.m myActivity = l();
        if (myActivity != null && myActivity instanceof ActTimer)
            ((ActTimer)myActivity).clearActionPending();

        super.onDismiss(dialog);
    }
}
