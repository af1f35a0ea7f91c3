package com.fenredor.ktimer.ui;

import android.app.Activity;
import android.content.Intent;

import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerCallbacks;

/**
 * the rating prompt shown once by the timer screen, and the share action.
 */
public final class UiPrompts extends RatingDialog {

    /** sends the app's share text through a chooser */
    static void share(Activity host, TimerCallbacks tracker) {
        // createChooser shows the app list every time instead of a remembered default.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, host.getString(R.string.share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, host.getString(R.string.share_text));
        host.startActivity(Intent.createChooser(sendIntent, host.getString(R.string.share_chooser_title)));
        // tracker may be null, which skips tracking; the event is counted once the chooser is
        // started, whether or not anything is sent.
        if (tracker != null) {
            tracker.trackEvent("Share");
        }
    }
}
