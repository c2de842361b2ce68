// Stand-in for the ad SDK's thread helper, a plain local version.
package com.xinmei.adsdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One worker thread for background work and a handler on the main Looper.
 */
public class ThreadUtils {

    private static HandlerThread workerThread;
    private static Handler workerHandler;
    private static Handler mainHandler;

    /** Starts the worker thread once; later calls do nothing. */
    public static synchronized void init() {
        if (workerThread == null) {
            workerThread = new HandlerThread("AdSdk-worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    /** Handler on the worker thread, started if init was not called yet. */
    public static synchronized Handler getWorkerHandler() {
        init();
        return workerHandler;
    }

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
