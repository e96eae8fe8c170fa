// Stand-in for Facebook Audience Network's com.facebook.ads.AdError.
package com.facebook.ads;

public class AdError {

    /**
     * Drops both arguments; the SDK's AdError keeps them for its getters.
     */
    public AdError(int errorCode, String errorMessage) {
    }
}
