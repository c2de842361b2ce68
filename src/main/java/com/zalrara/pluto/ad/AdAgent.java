/*
 * Static entry point for loading ads. init stores the application context and builds the single
 * AdController, and loadAd checks the request before passing it to that controller. Every failure,
 * including an exception thrown while dispatching, reaches the caller's LoadCallback as a message
 * and numeric code instead of being thrown. init must run first, otherwise loadAd fails with 1019.
 */
package com.zalrara.pluto.ad;

import android.content.Context;

import com.zalrara.pluto.common.CallbackHelper;
import com.zalrara.pluto.common.StatsReporter;
import com.xinmei.adsdk.base.ErrorUtils;
import com.xinmei.adsdk.core.AdListeners;
import com.xinmei.adsdk.core.AdRequestSetting.AdRequest;
import com.xinmei.adsdk.utils.LogUtils;

public class AdAgent {

    public static Context appContext;
    public static boolean initialized = false;
    /**
     * Created by init and shared by every loadAd call.
     */
    private static AdController controller;

    /**
     * Calling init again builds a new controller, which also resets the controller's request
     * timestamps and manager caches.
     */
    public static void init(Context context) {

        initialized = true;
        appContext = context;
        controller = new AdController(context);
    }

    /**
     * 加载广告。
     *
     * @param adRequestSetting 各类申请广告的设置，详见 {@link AdRequest}
     * @param callback         获取广告的回调，详见 {@link AdListeners.LoadCallback}
     */
    public static void loadAd(AdRequest adRequestSetting, AdListeners.LoadCallback callback) {

        if (appContext == null) {
            CallbackHelper.notifyFailure(callback, "SolarADAgent didn't init yet.", 1019);
            return;
        }

        // Any exception raised while the controller dispatches becomes failure 1007 carrying the
        // stack trace, and it is also sent to StatsReporter.
        try {

            if (adRequestSetting == null) {
                CallbackHelper.notifyFailure(callback, "load ad adRequestSetting is null", 1010);
            } else {
                if (LogUtils.isEnabled()) {
                    LogUtils.log("oid is " + adRequestSetting.getOid());
                }

                controller.loadAd(adRequestSetting, callback);
            }

        } catch (Exception e) {

            if (LogUtils.isEnabled()) {
                LogUtils.log("loadAd crash, " + ErrorUtils.getStackTrace(e));
            }

            CallbackHelper.notifyFailure(callback, "loadAd crash, " + ErrorUtils.getStackTrace(e), 1007);
            StatsReporter.reportException(appContext, e);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
