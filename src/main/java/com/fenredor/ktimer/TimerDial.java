package com.fenredor.ktimer;

import android.content.Context;
import android.content.res.Resources;

/**
 * Represents the data used for displaying a given timer span
 *
 */
public final class TimerDial {
    /**
     * threshold for selecting this clock - length of timer
     */
    public long thresholdMillis;
    /**
     * values used to draw the face needed
     */
    public long spacings, thinSpacing, thickSpacing, divisions, snap, defaultValue;
    /**
     * to display top of clock
     */
    public String label;
    /**
     * the index that identifies this timer as a span
     */
    private int index;
    /**
     * the list of marks to be displayed in clock clockfaces for this instance;
     */
    private Marker[] markers;

    private static TimerDial[] spans;

    private static boolean loaded;

    /**
     * Mark on the watch
     */
    public final class Marker {

        public long time; // in milliseconds

        public int type; // 0=thin tick, 1=thick tick, 2=division

        public float cosAngle; // the X and Y positions of the marker for drawing
        public float sinAngle;

        public int division; // which division this mark is associated with in the given timer
    }

    /**
     * number of spans available on this app
     *
     * @return the number of spans
     */
    public static int count() {
        return 5;
    }

    /**
     * convenience method to select an index for a given timer based on the length of its timer
     *
     * @param timerInMillis the length of the timer in milliseconds
     * @return an integer which correspond to an index of this dial
     */
    public static int indexFor(long timerInMillis) {
        // Before the spans are loaded, the last index is returned.
        int result = count() - 1;
        if (loaded) {
            result = 0;
            // Thresholds must be ascending; the first span whose threshold exceeds the length is
            // chosen, and the index is capped to the last span.
            while ((result < count()) && (spans[result].thresholdMillis <= timerInMillis)) {
                ++result;
            }
        }
        return result < count() ? result : (count() - 1);
    }

    /**
     * Find the index of the marker that corresponds to the closest time that is below the requested time.
     *
     * @param markers the list of markers to perform the search over
     * @param millis  the time to find the nearest marker until (ie using floor of requested time).
     * @return the index of marker that corresponds to the position in the list of markers that is the closest maker below the requested time.
     */
    public static int findMarkerIndex(Marker[] markers, long millis) {
        int lowIdx = 0;
        int hiIdx = markers.length - 1;
        int midIdx;
        // Markers must be sorted by time. The loop narrows the search to at most three candidates,
        // which are then checked directly.
        while ((hiIdx - lowIdx) > 2) {
            midIdx = (lowIdx + hiIdx) / 2;
            if (markers[midIdx].time > millis) {
                hiIdx = midIdx - 1;
            } else {
                lowIdx = midIdx;
            }
        }
        // When every marker is later than millis, lowIdx is returned, which can be a marker after
        // the requested time.
        return (markers[hiIdx].time > millis) ? ((((hiIdx - 1) > lowIdx) && (markers[hiIdx - 1].time <= millis)) ? hiIdx - 1 : lowIdx) : hiIdx;
    }

    /**
     * get all timer spans that are defined for this app
     *
     * @param res a context of the current app
     * @return an array of all the spans available
     */
    public static TimerDial[] getAll(Context res) {
        // The spans are loaded once and cached in static fields that are not synchronized.
        if (!loaded) loadFromResources(res);
        return spans;
    }

    /**
     * load the list of spans available for this app
     *
     * @param ctxt the context of this application
     */
    private static void loadFromResources(Context ctxt) {

        Resources res = ctxt.getApplicationContext().getResources();
        spans = new TimerDial[count()];

        int[] durationsList = res.getIntArray(R.array.span_durations);
        int[] defaultsList = res.getIntArray(R.array.span_default);
        int[] spacingsList = res.getIntArray(R.array.span_num_spacings);
        int[] divisionsList = res.getIntArray(R.array.span_num_divs);
        int[] thinSpacingsList = res.getIntArray(R.array.span_thin_spacings);
        int[] thickSpacingList = res.getIntArray(R.array.span_thick_spacings);
        String[] labelsList = res.getStringArray(R.array.span_marker_texts);
        int[] snaps = res.getIntArray(R.array.span_snaps);

        TimerDial tmp;
        int i = count() - 1;
        while (i >= 0) {
            tmp = new TimerDial();
            tmp.thresholdMillis = durationsList[i];
            tmp.defaultValue = defaultsList[i];
            tmp.spacings = spacingsList[i];
            tmp.divisions = divisionsList[i];
            tmp.thinSpacing = thinSpacingsList[i];
            tmp.thickSpacing = thickSpacingList[i];
            tmp.label = labelsList[i];
            tmp.snap = snaps[i];
            tmp.index = i;
            spans[i] = tmp;
            --i;
        }
        loaded = true;
    }

    private Marker[] computeMarkers() {
        // The full threshold maps to one turn; for example, with 3600000 ms, 900000 ms is a
        // quarter turn.
        double millisToRad = (2 * Math.PI) / this.thresholdMillis; // radians per millisecond on clock
        double ang;
        long nextSmTick = thinSpacing;
        long nextLgTick = thickSpacing;
        Marker mrk;
        int mrkType = 0;
        int idx = 0;
        // This is an upper bound on the marker count. All three spacings must be non-zero, or the
        // division throws.
        int maxSize = (int) ((thresholdMillis / thickSpacing) + (thresholdMillis / thinSpacing) + (thresholdMillis / spacings));
        Marker[] tmpMarks = new Marker[maxSize];

        long nextDivision = spacings;

        // compute the position (relative to straight up) for each marker and store into marks
        for (long thisTime = 0; thisTime < thresholdMillis; ) {
            // determine type of mark
            if (nextLgTick <= nextSmTick) {
                if (nextLgTick == nextSmTick) nextSmTick += thinSpacing;
                if (nextDivision <= nextLgTick) {
                    if (nextDivision == nextLgTick) nextLgTick += thickSpacing;
                    mrkType = 2;
                } else {
                    mrkType = 1;
                }
            } else if (nextDivision <= nextSmTick) {
                if (nextDivision == nextSmTick) nextSmTick += thinSpacing;
                mrkType = 2;
            } else {
                mrkType = 0;
            }

            // determine thisTime
            switch (mrkType) {
                case 1:
                    thisTime = nextLgTick;
                    nextLgTick += thickSpacing;
                    break;
                case 2:
                    thisTime = nextDivision;
                    nextDivision += spacings;
                    break;
                default:
                    thisTime = nextSmTick;
                    nextSmTick += thinSpacing;
                    break;
            }

            ang = thisTime * millisToRad;

            mrk = new Marker();
            mrk.time = thisTime;
            mrk.type = mrkType;
            // The angle is negated so marks run in the opposite direction from the positive math
            // angle.
            mrk.cosAngle = (float) Math.cos(-ang);
            mrk.sinAngle = (float) Math.sin(-ang);
            // division is the time divided by the divisions field, not by the division spacing.
            if (mrkType == 2) mrk.division = (int) (thisTime / divisions);
            tmpMarks[idx++] = mrk;
        }

        // The array is trimmed to the number of markers actually made.
        Marker[] marks = new Marker[idx];
        System.arraycopy(tmpMarks, 0, marks, 0, idx);
        return marks;
    }

    /**
     * @return construct and return an array of marks that can be used to draw radial slices for a clockface.
     */
    public Marker[] getMarkers() {
        if (markers == null) {
            markers = computeMarkers();
        }
        return markers;
    }

    /**
     * @return the index of the next timer in list of timers, or -1 if no such timer.
     */
    public int nextIndex() {
        return ((index + 1) < count()) ? (index + 1) : -1;
    }

    /**
     * @return the index of the previous timer in list of timers, or -1 if no such timer.
     */
    public int previousIndex() {
        return ((index - 1) >= 0) ? (index - 1) : -1;
    }

    /**
     * Get the index of the given timer. for list of timers.
     *
     * @return int of the index of this Timer.
     */
    public int getIndex() {
        return index;
    }
}
