package com.fenredor.ktimer.ui;

/**
 * Callbacks to show or hide a view, extended by expand and collapse callbacks.
 */
interface ExtendedClickActions extends ClickActions {

    /**
     * Expand the view.
     */
    void onExpand();

    /**
     * Collapse the view.
     */
    void onCollapse();
}
