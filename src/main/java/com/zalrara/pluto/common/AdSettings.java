/*
 * Holds ad configuration as public static maps keyed by oid, shared across the whole process and
 * changed by direct assignment. Each oid has two source lists, one set by the app and one remote,
 * next to its cache size, lifetime and placement id.
 */
package com.zalrara.pluto.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad settings keyed by oid. Empty by default; filled by whoever configures ads.
 */
public class AdSettings {

    // Sources set by the app; checked before the remote ones.
    public static Map<String, List<AdSource>> customAdSources = new HashMap<>();
    // Sources from the remote config; null until one arrives.
    public static Map<String, List<AdSource>> remoteAdSources = null;

    // How many ads to keep cached per oid.
    public static Map<String, Integer> cacheSizes = new HashMap<>();
    // How long a cached ad stays valid per oid, in hours.
    public static Map<String, Integer> cacheHours = new HashMap<>();
    /**
     * In hours, like the values in cacheHours.
     */
    public static int defaultCacheHours = 1;

    // Facebook placement id per oid.
    public static Map<String, String> placementIds = new HashMap<>();
    public static String defaultPlacementId = "";
}
