// Stand-in for the ad SDK's constants, a plain local version.
package com.xinmei.adsdk.config;

/**
 * Fixed values of the ad SDK.
 */
public class AdConstants {

    /** How long one source may take to load an ad, in ms. */
    public static final long LOAD_TIMEOUT = 10000L;
}
