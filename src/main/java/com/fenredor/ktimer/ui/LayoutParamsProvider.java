package com.fenredor.ktimer.ui;

import android.view.ViewGroup;

/**
 * A host that may change the layout parameters of the views its fragments create.
 */
public interface LayoutParamsProvider {
    /** @return the parameters to use, or null to keep the given ones. */
    ViewGroup.LayoutParams adjustLayoutParams(ViewGroup.LayoutParams params);
}
