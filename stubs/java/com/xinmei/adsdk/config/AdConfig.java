// Stand-in for the ad SDK's remote configuration, a plain local version with no config server.
package com.xinmei.adsdk.config;

import android.content.Context;

import com.zalrara.pluto.common.AdSource;
import com.zalrara.pluto.config.ConfigState;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad configuration. With no server to ask, it keeps fixed defaults.
 */
public class AdConfig {

    private static Context appContext;
    private static int updateIntervalHours = 2;

    /** Keeps the application context. */
    public static void init(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
    }

    public static int getUpdateIntervalHours() {
        return updateIntervalHours;
    }

    /** No server to ask: only records the update time. */
    public static void update(Context context) {
        ConfigState.lastUpdateTime = System.currentTimeMillis();
    }

    /** The sources tried when a request names none: the SDK's own source "XM". */
    public static List<AdSource> getDefaultAdSources() {
        List<AdSource> sources = new ArrayList<>();
        sources.add(new AdSource("XM", null));
        return sources;
    }
}
