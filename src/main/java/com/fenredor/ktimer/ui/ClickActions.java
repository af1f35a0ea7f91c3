package com.fenredor.ktimer.ui;

/**
 * Callbacks to show or hide a view.
 */
interface ClickActions {

    /**
     * Show the view.
     */
    void onShow();

    /**
     * Hide the view.
     */
    void onHide();
}
