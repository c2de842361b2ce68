// Stand-in for the ad SDK's context holder, a plain local version.
package com.xinmei.adsdk.utils;

import android.content.Context;

/**
 * Holds the application context for the SDK.
 */
public class ContextHolder {

    private static Context appContext;

    /** Keeps the application context. */
    public static void init(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
    }
}
