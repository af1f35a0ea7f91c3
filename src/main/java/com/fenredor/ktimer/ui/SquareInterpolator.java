package com.fenredor.ktimer.ui;

import android.view.animation.Interpolator;

/**
 * A quadratic interpolator, with helpers for safe arithmetic.
 */
final class SquareInterpolator implements Interpolator {

    /**
     *
     * @param numr the part
     * @param denom the WHOLE
     * @return safe ratio, or 0 if the denominator is exactly zero
     */
    static float safeRatio(float numr, long denom) {
        // Avoids a division by zero: safeRatio(5, 0) returns 0 and safeRatio(5, 10) returns 0.5.
        float rtv;

        if (denom == 0) {
            rtv = 0.0f;
        } else {
            rtv = numr / denom;
        }

        return rtv;
    }


    /**
     * Distance covered by the quadratic ease-in of this interpolator when it reaches the given
     * speed after the given time.
     *
     * @param time the duration of the ease-in
     * @param speed the speed at its end, which may be positive or negative
     * @return half of time times speed, truncated to a long value
     */
    static long distanceFor(long time, float speed) {
        // For example distanceFor(100, 0.5f) gives 25.
        return (long) (time * speed / 2.0f);
    }

    /**
     * Interpolate the input quadratically.
     * @param input a value between 0.0f and 1.0f inclusive
     * @return an interpolated value between 0.0f and 1.0f
     */
    @Override
    public float getInterpolation(float input) {
        return input * input;
    }
}
