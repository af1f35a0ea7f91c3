// Stand-in for Google Analytics' Tracker: hands each hit, with the current screen name, to its
// GoogleAnalytics, which keeps it.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics owner;
    private String screenName;

    Tracker(GoogleAnalytics owner) {
        this.owner = owner;
    }

    public void setScreenName(String screenName) { this.screenName = screenName; }

    public void send(Map<String, String> hit) {
        if (!owner.enabled) {
            return;
        }
        Map<String, String> kept = new LinkedHashMap<>(hit);
        if (screenName != null) {
            kept.put("screen", screenName);
        }
        owner.hits.add(kept);
    }
}
