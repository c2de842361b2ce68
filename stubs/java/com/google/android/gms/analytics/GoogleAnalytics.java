// Stand-in for the analytics service's entry point, a plain local version with no network.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One instance per process; hands out trackers that write their hits to the log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private int localDispatchPeriod = 1800;

    /**
     * Ignores the context, unlike the real GoogleAnalytics, which uses it to build its instance.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Period in seconds; kept only, since hits are written out at once. */
    public void setLocalDispatchPeriod(int seconds) {
        this.localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
