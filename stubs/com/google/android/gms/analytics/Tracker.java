// Stand-in for a Google Analytics tracker, an analytics service that isn't served here: it sends
// nothing; each hit is kept with the screen name set when it was sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        // The real tracker keeps the screen name as "&cd", not screenName.
        hit.put("screenName", screenName);
        hits.add(hit);
    }
}
