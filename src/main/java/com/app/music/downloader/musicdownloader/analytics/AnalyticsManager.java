/*
 * Singleton front for the app's analytics: each track call forwards to the shared
 * AnalyticsTracker, either to one of its named track methods or straight to its sendEvent. `init`
 * must run before any track call, because the `tracker` field stays null until then and every
 * track method dereferences it.
 */
package com.app.music.downloader.musicdownloader.analytics;

import com.app.music.downloader.musicdownloader.MusicApplication;

public class AnalyticsManager {

    private AnalyticsTracker tracker;
    private static AnalyticsManager instance;

    private AnalyticsManager() {

    }

    /**
     * Creates the instance lazily under the class lock. The second null check stops two threads
     * that both passed the first check from each creating an instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the shared tracker with the application context, then caches that same singleton
     * for the forwarding methods.
     */
    public void init(MusicApplication application) {
        AnalyticsTracker.getInstance().init(application.getApplicationContext());
        this.tracker = AnalyticsTracker.getInstance();
    }

    /**
     * Install events go under the "LJ_USER_BEHAVIOR" category. All events sent by the tracker's
     * own track methods use "LJ_APPLICATION_EXECUTION".
     */
    public void trackInstallReferrer(String referrer) {
        tracker.sendEvent("LJ_USER_BEHAVIOR", "LJ_INSTALL_REFERRER", referrer);
    }

    public void trackInstallHappened() {
        tracker.sendEvent("LJ_USER_BEHAVIOR", "LJ_INSTALL_HAPPENED");
    }

    public void trackSearchSuccess(String keywords) {
        tracker.trackSearchSuccess(keywords);
    }

    public void trackDownloadsButtonClick() {
        tracker.trackDownloadsButtonClick();
    }

    public void trackSearchFailed(String errorCode) {
        tracker.trackSearchFailed(errorCode);
    }

    public void trackSongDownloadClick() {
        tracker.trackSongDownloadClick();
    }

    public void trackSongDownloadFailed(String errorCode) {
        tracker.trackSongDownloadFailed(errorCode);
    }

    public void trackSongDownloadSuccess() {
        tracker.trackSongDownloadSuccess();
    }

    public void trackSongDownloadRetry() {
        tracker.trackSongDownloadRetry();
    }

    public void trackSongPlayClick() {
        tracker.trackSongPlayClick();
    }

}
