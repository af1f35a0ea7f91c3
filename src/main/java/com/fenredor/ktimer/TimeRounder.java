package com.fenredor.ktimer;

public enum TimeRounder {

    INSTANCE;

    private static final long[] THRESHOLDS =
            {40000L, 120000L, 420000L, 900000L, 2100000L, 5400000L};  // 40s, 2m, 7m, 15m, 35m, 90m

    private static final long[] STEPS =
            {1000L, 5000L, 15000L, 30000L, 60000L, 300000L, 900000L}; // sec, 5sec, 15sec, 30sec, 1m, 5m, 15m

    /**
     * rounds a time to the nearest step chosen by its size, using at least the given step
     */
    public final long roundToStep(long tmp, long min) {
        int i;
        // i ends as the number of thresholds at or below tmp, from 0 to 6, so it always indexes
        // STEPS.
        for (i = 0; (i < THRESHOLDS.length) && (tmp >= THRESHOLDS[i]); ++i) {
            // find the first threshold above tmp
        }
        long roundAmt = STEPS[i];
        if (roundAmt < min) roundAmt = min;

        // Adding half a step before truncating rounds to the nearest step; for example, 47000 with
        // step 5000 gives 45000.
        tmp += (roundAmt / 2);
        tmp -= tmp % roundAmt;
        // A value that rounds to zero returns one step, so the result is never 0 for non-negative
        // input.
        return (tmp != 0) ? tmp : roundAmt;
    }
}
