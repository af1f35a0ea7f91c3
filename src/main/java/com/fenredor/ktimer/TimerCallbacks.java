package com.fenredor.ktimer;

/**
 * Analytics hooks: timer state changes, pop-ups, errors, screen views, the settings report and other
 * tracking.
 */
public interface TimerCallbacks {

    void onPaused();
    void trackScreenView(String screenName);
    void trackError(String action, String label);
    void trackPopup(String action, String value);
    void setScreenOn(boolean keepOn);
    void onStarted(long duration);
    void onFinished();
    void onResumed();
    void trackSettings(int[] dimensions, String[] values);
    void trackEvent(String name);
    void trackEventWithValue(String category, String attached);
    void trackTimer(String name, String category, String action, long value, String label);

}
