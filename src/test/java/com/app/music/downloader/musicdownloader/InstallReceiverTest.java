/*
 * Checks the install-referrer broadcast receiver by sending real broadcasts through the
 * application and reading back the analytics hits it writes to the log. receive counts the entries
 * under tag "GAv4" before sending, drains the main looper so the receiver runs, then returns only
 * the entries added since, so hits logged by earlier tests never leak into the result.
 */
package com.app.music.downloader.musicdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    /** The analytics hits one broadcast sends, delivered as the manifest registers the receiver. */
    private static List<String> receive(Intent intent) {
        int before = ShadowLog.getLogsForTag("GAv4").size();
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so without this idle the receiver would not
        // have run yet and the list would come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4").subList(before, ShadowLog.getLogsForTag("GAv4").size())) {
            hits.add(item.msg);
        }
        return hits;
    }

    @Test
    public void installBroadcastIsTrackedWithItsExtrasOrUnknown() {
        String action = "com.android.vending.INSTALL_REFERRER";
        List<String> hits = receive(new Intent(action).putExtra("a", "b"));
        // One broadcast gives exactly two hits: an install hit first, then the referrer hit
        // carrying the extras.
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("&ea=LJ_INSTALL_HAPPENED"));
        // The label lists the extras as key->value pairs, so the single extra a=b shows up as "
        // a->b".
        assertTrue(hits.get(1), hits.get(1).endsWith("&ea=LJ_INSTALL_REFERRER, &el= a->b}"));

        // With no extras the label falls back to "unknown"; only the referrer hit is checked here.
        hits = receive(new Intent(action));
        assertTrue(hits.get(1), hits.get(1).endsWith("&ea=LJ_INSTALL_REFERRER, &el=unknown}"));
    }
}
