// Stand-in for the ad SDK's device info helper, a plain local version.
package com.xinmei.adsdk.utils;

import android.content.Context;

/**
 * Would gather device details for ad requests; nothing here needs them.
 */
public class DeviceUtils {

    /** No-op: no device details are gathered. */
    public static void init(Context context) {
    }

    /** No-op: no device details are gathered. */
    public static void refresh(Context context) {
    }
}
