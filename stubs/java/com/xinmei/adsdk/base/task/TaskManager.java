// Stand-in for the ad SDK's background task manager, a plain local version with no tasks.
package com.xinmei.adsdk.base.task;

import android.content.Context;

/**
 * Would run the SDK's periodic tasks; there are none here.
 */
public class TaskManager {

    private static Context appContext;

    /** Keeps the application context. */
    public static void init(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
    }

    /** No-op: there are no background tasks to start. */
    public static void start(Context context) {
    }
}
