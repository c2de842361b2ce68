// Stand-in for the ad SDK's listener types, a plain local version.
package com.xinmei.adsdk.core;

/**
 * Callbacks used by ad requests.
 */
public class AdListeners {

    /** Outcome of one ad load. */
    public interface LoadCallback {

        void onSuccess(SolarAd ad);

        void onFailure(String message, int code);
    }

    /** Told when a shown ad is clicked. */
    public interface ClickListener {

        void onAdClicked(String message);
    }
}
