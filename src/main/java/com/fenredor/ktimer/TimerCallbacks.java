package com.fenredor.ktimer;

/**
 * Hooks the timer calls on state changes, warnings, permission results and tracking.
 */
public interface TimerCallbacks {

    void onPaused();
    void showMessage(String message);
    void showNamedMessage(String name, String message);
    void showWarning(String optionName, String value);
    void setScreenOn(boolean keepOn);
    void onStarted(long duration);
    void onFinished();
    void onResumed();
    void onPermissionsResult(int[] grantResults, String[] permissions);
    void trackEvent(String name);
    void trackEventWithValue(String category, String attached);
    void trackTimer(String name, String category, String action, long value, String label);

}
