// Stand-in for the ad network SDK's ad listener, a plain local version.
package com.facebook.ads;

/**
 * Receives the outcome of an ad load and clicks on the ad.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
