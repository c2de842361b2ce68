/*
 * Formats each exception or event as one text line and writes it through the ad SDK's LogUtils.
 * Neither method keeps state or sends anything elsewhere.
 */
package com.zalrara.pluto.common;

import android.content.Context;

import com.xinmei.adsdk.base.ErrorUtils;
import com.xinmei.adsdk.utils.LogUtils;

import java.util.Map;

/**
 * Ad stats. With no stats server here, each report goes to the ad SDK's log.
 */
public class StatsReporter {

    public static void reportException(Context context, Throwable throwable) {
        LogUtils.log("stats exception: " + ErrorUtils.getStackTrace(throwable));
    }

    public static void reportEvent(Context context, String event, String oid, String value,
                                   String action, Map<String, String> extras) {
        // String concatenation prints a null extras map, or any other null argument, as the text
        // null.
        LogUtils.log("stats event: " + event + ", oid " + oid + ", value " + value
                + ", action " + action + ", extras " + extras);
    }
}
