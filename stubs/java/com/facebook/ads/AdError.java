// Stand-in for the ad network SDK's error type, a plain local version.
package com.facebook.ads;

/**
 * Why an ad failed to load.
 */
public class AdError {

    private final String errorMessage;

    /**
     * Takes only a message, unlike the Facebook SDK's AdError, which also carries an error code.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
