/*
 * Checks the util helpers under Robolectric: LogUtil's debug switch, SharedPreferenceHelper's
 * per-key files and defaults, SystemUtils' time formatting and ActivityManager queries, and
 * ThreadManager's handlers. LogUtil's debug flag is static. quiet() saves it and turns logging off
 * before each test, and restoreDebug() puts it back afterwards, so no test depends on the order in
 * which they run. Log output is read back from ShadowLog, and ActivityManager answers are set on
 * its shadow before each query.
 */
package com.app.music.downloader.musicdownloader.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.app.music.downloader.musicdownloader.service.PlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private boolean oldDebug;

    @Before
    public void quiet() {
        oldDebug = LogUtil.isDebug();
        LogUtil.setDebug(false);
    }

    @After
    public void restoreDebug() {
        LogUtil.setDebug(oldDebug);
    }

    /**
     * Gives the first line logged under the tag Podcast whose message ends with text, or null if
     * there is none.
     */
    private static ShadowLog.LogItem podcastLog(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Podcast")) {
            if (item.msg.endsWith(text)) return item;
        }
        return null;
    }

    @Test
    public void logUtilWritesOnlyInDebug() {
        LogUtil.e("quiet");
        LogUtil.i("quiet");
        assertNull(podcastLog("quiet"));
        LogUtil.setDebug(true);
        LogUtil.e("loud");
        assertEquals(Log.ERROR, podcastLog("loud").type);
    }

    @Test
    public void preferencesUseOneFilePerKeyAndDefaults() {
        SharedPreferenceHelper.writePreferenceStr(context, "k", "v");
        // The file opened is named after the key, so key k lands in file k. Mode 0 is
        // MODE_PRIVATE.
        assertEquals("v", context.getSharedPreferences("k", 0).getString("k", null));
        assertFalse(SharedPreferenceHelper.readPreferenceBoolean(context, "missing"));
        assertEquals(-1, SharedPreferenceHelper.readPreferenceInt(context, "missing"));
        assertEquals(0L, SharedPreferenceHelper.readPreferenceLong(context, "missing"));
        assertEquals("", SharedPreferenceHelper.readPreferenceStr(context, "missing"));
    }

    @Test
    public void formatTimePadsAndDoesNotWrapMinutes() {
        // 125000 ms is 125 s, which is 2 min 5 s, padded to 02:05.
        assertEquals("02:05", SystemUtils.formatTime("mm:ss", 125000));
        // 3725000 ms is 62 min 5 s. The full hour does not roll the minutes back to 02.
        assertEquals("62:05", SystemUtils.formatTime("mm:ss", 3725000));
    }

    private static ActivityManager.RunningTaskInfo task(int activities) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.numActivities = activities;
        return info;
    }

    @Test
    public void systemQueriesReadWhatActivityManagerReports() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("other", "other.PlayService");
        shadowOf(am).setServices(Collections.singletonList(service));
        // The class name is the same but the package differs, so the match must cover the whole
        // component and not only the class name.
        assertFalse(SystemUtils.isServiceRunning(context, PlayService.class));
        // The same info object already in the list is changed in place, so no second setServices
        // call is made.
        service.service = new ComponentName(context, PlayService.class);
        assertTrue(SystemUtils.isServiceRunning(context, PlayService.class));

        shadowOf(am).setTasks(Arrays.asList(task(2), task(1)));
        // Only the first task counts. It holds 2 activities here. Below, the first task holds 1,
        // and the 3 of the second task do not make the result true.
        assertTrue(SystemUtils.isStackResumed(context));
        shadowOf(am).setTasks(Arrays.asList(task(1), task(3)));
        assertFalse(SystemUtils.isStackResumed(context));
    }

    @Test
    public void threadManagerKeepsOneThreadPerRole() {
        Handler back = ThreadManager.getBackHandler();
        Handler ad = ThreadManager.getADHandler();
        Handler net = ThreadManager.getNetHandler();
        // Each getter gives the very same Handler every time, so each role keeps one looper
        // thread.
        assertSame(back, ThreadManager.getBackHandler());
        assertSame(ad, ThreadManager.getADHandler());
        assertSame(net, ThreadManager.getNetHandler());
        assertEquals("AgentB", back.getLooper().getThread().getName());
        assertEquals("AgentAD", ad.getLooper().getThread().getName());
        assertEquals("AgentNet", net.getLooper().getThread().getName());

        final AtomicReference<Thread> ran = new AtomicReference<>();
        ThreadManager.getUIHandler().post(() -> ran.set(Thread.currentThread()));
        // post only queues the lambda. Idling the main Looper runs it; without this, ran would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ran.get());
    }
}
