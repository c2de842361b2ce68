/*
 * Keeps one lazily created Handler per purpose in static fields. The ad, background and network
 * handlers each run on their own started HandlerThread. The UI handler is made by initHandler on
 * the looper of whichever thread calls it, so initHandler must run on the main thread before
 * getUIHandler or getHandler(1) return anything but null.
 */
package com.app.music.downloader.musicdownloader.util;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadManager {
    private static Handler ADHandler = null;
    private static Handler BackHandler = null;
    private static Handler NetHandler = null;

    private static Handler UIHandler = null;
    private static HandlerThread handlerThread = null;

    /**
     * 方法描述：获取广告处理Handler
     */
    public static Handler getADHandler() {
        // Later calls return the cached handler; the first call starts a thread named AgentAD
        // whose looper backs it.
        if (ADHandler != null)
            return ADHandler;
        HandlerThread handlerThread = new HandlerThread("AgentAD");
        handlerThread.start();
        ADHandler = new Handler(handlerThread.getLooper());
        return ADHandler;
    }

    /**
     * 方法描述：获取后台处理Handler
     */
    public static Handler getBackHandler() {
        if (BackHandler != null)
            return BackHandler;
        HandlerThread handlerThread = new HandlerThread("AgentB");
        handlerThread.start();
        // Only the background thread is kept, so getHandlerThread returns it, and returns null
        // until this has run once.
        ThreadManager.handlerThread = handlerThread;
        BackHandler = new Handler(handlerThread.getLooper());

        return BackHandler;
    }

    /**
     * 方法描述：获取对应的Handler
     *
     * @param type
     *            Handler的类型
     * @return 对应的handler
     */
    @Deprecated
    public static Handler getHandler(int type) {

        // Type 1 gives the UI handler; every other value gives the background handler.
        if (type == 1) {
            return UIHandler;
        } else {
            return getBackHandler();
        }
    }

    public static HandlerThread getHandlerThread() {
        return handlerThread;
    }

    /**
     * 描述：获取网络处理handler
     */
    public static Handler getNetHandler() {
        if (NetHandler != null)
            return NetHandler;
        HandlerThread handlerThread = new HandlerThread("AgentNet");
        handlerThread.start();

        NetHandler = new Handler(handlerThread.getLooper());
        return NetHandler;
    }

    /**
     * 方法描述：获取主线程handler
     */
    public static Handler getUIHandler() {
        return UIHandler;
    }

    /**
     * 方法描述：初始化Handler
     */
    public static void initHandler() {
        // The null checks mean a second call keeps the existing thread handlers, while UIHandler
        // is replaced every time.
        if (BackHandler == null) {
            BackHandler = getBackHandler();
        }

        if (ADHandler == null) {
            ADHandler = getADHandler();
        }

        if (NetHandler == null) {
            NetHandler = getNetHandler();

        }
        // The no-argument Handler binds to the calling thread's looper and throws if that thread
        // has none.
        UIHandler = new Handler();
    }

}
