// Stand-in for the analytics service's tracker, a plain local version that logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. Here a hit is written to the Android log under "GAv4".
 */
public class Tracker {

    private static final String TAG = "GAv4";

    private final String trackingId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only stores the flag in this stub; the Google Analytics Tracker also installs a handler that
     * reports uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        this.advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        this.autoActivityTracking = enable;
    }

    /** Logs the hit with the tracking id under "&tid". */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("&tid", trackingId);
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(TAG, "hit " + hit);
    }
}
