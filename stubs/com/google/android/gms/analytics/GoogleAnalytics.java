// Stand-in for Google Analytics' GoogleAnalytics. Analytics is not rebuilt: hits sent through its
// trackers are kept in memory (getHits) and go nowhere else.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());
    volatile boolean enabled = true;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignores the config resource; the library reads tracker settings from it.
     */
    public Tracker newTracker(int xmlRes) { return new Tracker(this); }

    // app-wide switch: while off, trackers keep nothing
    public void b(boolean enabled) { this.enabled = enabled; }

    // the hits kept so far, oldest first (live list)
    public List<Map<String, String>> getHits() { return hits; }
}
