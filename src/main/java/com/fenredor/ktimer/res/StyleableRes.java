package com.fenredor.ktimer.res;

import com.fenredor.ktimer.R;

/**
 * Styleable attribute sets of the app's views, handed on from the generated R.
 */
public final class StyleableRes {
    /** Attributes of VwSpanSelector; index 0 is showLabels (boolean). */
    public static final int[] VwSpanSelector = R.styleable.VwSpanSelector;

    /**
     * Holds constants only and is never instantiated.
     */
    private StyleableRes() {
    }
}
