// Stand-in for Google Analytics, an analytics service that isn't served here: it sends nothing;
// it keeps the activities reported started and stopped, one instance per application.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context application;
    public final List<Activity> started = new ArrayList<Activity>();
    public final List<Activity> stopped = new ArrayList<Activity>();

    private GoogleAnalytics(Context application) {
        this.application = application;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // New instance whenever the application context changes, such as between Robolectric
        // tests; the real one is per process.
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        started.add(activity);
    }

    public void reportActivityStop(Activity activity) {
        stopped.add(activity);
    }
}
