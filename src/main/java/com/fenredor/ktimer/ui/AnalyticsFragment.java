/*
 * Gives tracked dialog fragments two logging helpers that fetch the application's analytics object
 * through the attached activity and forward the event to it, skipping silently when none is found.
 */
package com.fenredor.ktimer.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.TimerCallbacks;

/**
 * Common definitions for all fragments that are tracked.
 */
abstract class AnalyticsFragment extends DialogFragment {

    // package-private
    void logEvent(String category, String action) {
        TimerCallbacks analytics = getTracker();
        if (analytics != null) {
           analytics.trackEventWithValue(category, action);
        }
    }

    // package-private
    void logLabeledEvent(String category, String label) {
        TimerCallbacks analytics = getTracker();
        if (analytics != null) {
            // The label goes in the same argument position as logEvent's action.
            analytics.trackEventWithValue(category, label);
        }
    }

    protected final TimerCallbacks getTracker() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The cast throws ClassCastException if the application is not a KTimerApp.
            KTimerApp application = (KTimerApp)activity.getApplication();
            return application.getAnalytics();
        }

        // Before attach or after detach getActivity() is null, so both logging helpers drop the
        // event.
        return null;
    }
}
