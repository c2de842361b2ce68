/*
 * Static wrappers that pass a load result or a click to an ad SDK callback only when a callback
 * was supplied. Callers can therefore hand over null listeners without checking.
 */
package com.zalrara.pluto.common;

import com.xinmei.adsdk.core.AdListeners;
import com.xinmei.adsdk.core.SolarAd;

/**
 * Null-safe calls into the ad callbacks.
 */
public class CallbackHelper {

    public static void notifySuccess(AdListeners.LoadCallback callback, SolarAd ad) {
        if (callback != null) {
            callback.onSuccess(ad);
        }
    }

    public static void notifyFailure(AdListeners.LoadCallback callback, String message, int code) {
        if (callback != null) {
            // The message and code pass through unchanged.
            callback.onFailure(message, code);
        }
    }

    public static void notifyClick(AdListeners.ClickListener listener, String message) {
        if (listener != null) {
            listener.onAdClicked(message);
        }
    }
}
