// Stand-in for the ad SDK's entry point, a plain local version.
package com.xinmei.adsdk.core;

import android.content.Context;

/**
 * SDK set-up.
 */
public class AdSdk {

    /** No-op: the local stand-ins need no set-up. */
    public static void init(Context context) {
    }
}
