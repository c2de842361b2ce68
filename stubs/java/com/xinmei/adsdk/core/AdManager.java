// Stand-in for the ad SDK's ad source interface, a plain local version.
package com.xinmei.adsdk.core;

/**
 * Loads ads from one source.
 */
public interface AdManager {

    void loadAd(AdRequestSetting.AdRequest adRequest, AdListeners.LoadCallback callback);
}
