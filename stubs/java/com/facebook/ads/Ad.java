// Stand-in for the ad network SDK's ad type, a plain local version.
package com.facebook.ads;

/**
 * Marker for a loaded or loading ad.
 */
public interface Ad {
}
