// Stand-in for the ad SDK's logger, a plain local version.
package com.xinmei.adsdk.utils;

import android.util.Log;

/**
 * Debug log of the ad layer, under the tag "AdSdk".
 */
public class LogUtils {

    private static final String TAG = "AdSdk";

    /** Always true, so the ad layer's logs show. */
    public static boolean isEnabled() {
        return true;
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
