package com.zalrara.pluto.config;

/**
 * State of the ad config.
 */
public class ConfigState {

    // When the ad config was last updated, epoch ms; 0 until the first update.
    public static long lastUpdateTime = 0;
}
