/*
 * Drives one session through a search, a download, playback, the downloads button and a failed
 * search. It then checks that Screens.hits counted each of six analytics actions at least once.
 */
package com.app.music.downloader.musicdownloader;

import static com.app.music.downloader.musicdownloader.Screens.hits;
import static com.app.music.downloader.musicdownloader.Screens.row;
import static com.app.music.downloader.musicdownloader.Screens.search;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.mmp.music.dl.fr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Usage events reach the analytics service (its stand-in logs each hit). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void usageReachesAnalytics() throws Exception {
        MainActivity activity = AppStart.launch(1).get();
        View song = row(search(activity, "slow river"), 0);
        song.findViewById(R.id.download).performClick();
        song.findViewById(R.id.play_pause).performClick();
        // Waits for the download to finish so its success action is counted before the backend
        // goes away.
        AppStart.idleUntil(() -> hits("LJ_SONGDOWNLOAD_SUCCESS") > 0);
        activity.findViewById(R.id.iv_download).performClick();
        // With the backend stopped, the next search fails, which produces the failed-search
        // action.
        AppStart.backend.stop();
        search(activity, "anything");

        for (String action : new String[]{"LJ_SEARCH_SUCCESS", "LJ_SEARCH_FAILED", "LJ_SONGDOWNLOAD_CLICK",
                "LJ_SONGDOWNLOAD_SUCCESS", "LJ_SONGPLAY_CLICK", "LJ_DOWNLOADSBUTTON_CLICK"}) {
            assertNotEquals(action, 0, hits(action));
        }
    }
}
