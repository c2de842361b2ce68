/*
 * Wraps one Google Analytics `Tracker` in a lazily created singleton. `init` reads the tracking id
 * from a string resource, sets the local dispatch period and creates and configures the `Tracker`.
 * Every track method funnels into one of the two `sendEvent` overloads, which log the event and
 * send an event hit built from category, action and an optional label. `init` must run before any
 * send, because `tracker` is null until then.
 */
package com.app.music.downloader.musicdownloader.analytics;

import android.content.Context;

import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mmp.music.dl.fr.R;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private Tracker tracker;
    private String trackId;
    private GoogleAnalytics analytics;

    private AnalyticsTracker() {

    }

    /**
     * Uses double-checked creation under the class lock, so concurrent first calls still yield one
     * instance.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the local dispatch period, so hits are queued on the device and dispatched on that
     * period rather than one by one.
     */
    public void init(Context context) {
        trackId = context.getResources().getString(R.string.ga_tracker_id);
        LogUtil.d("trackId =" + trackId);
        analytics = GoogleAnalytics.getInstance(context);
        analytics.setLocalDispatchPeriod(2000);

        // Turns on uncaught-exception reporting, advertising-id collection and automatic activity
        // screen tracking for this tracker.
        tracker = analytics.newTracker(trackId);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    public void trackSearchSuccess(String searchKeywords) {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_SEARCH_SUCCESS", searchKeywords);
    }

    /**
     * Builds an event hit with no label, after logging category and action at error level.
     */
    public void sendEvent(String category, String action) {

        LogUtil.e(category+" "+action);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * Same as the two-argument form, but also sets the label, which carries the search keywords or
     * error code passed by callers.
     */
    public void sendEvent(String category, String action, String label) {
        LogUtil.e(category+" "+action+" "+label);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackDownloadsButtonClick() {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_DOWNLOADSBUTTON_CLICK");
    }

    /**
     * The label is whatever the caller passes; AnalyticsManager passes an error code here despite
     * the parameter name.
     */
    public void trackSearchFailed(String searchKeywords) {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_SEARCH_FAILED", searchKeywords);
    }

    public void trackSongDownloadClick() {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_SONGDOWNLOAD_CLICK");
    }

    public void trackSongDownloadFailed(String label) {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_SONGDOWNLOAD_FAILED", label);
    }

    public void trackSongDownloadSuccess() {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_SONGDOWNLOAD_SUCCESS");
    }

    public void trackSongDownloadRetry() {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_SONGDOWNLOAD_RETRY");
    }

    public void trackSongPlayClick() {
        sendEvent("LJ_APPLICATION_EXECUTION", "LJ_SONGPLAY_CLICK");
    }
}
