// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdBase. No ad is ever loaded
// here, so no instance exists; the members are those the ad rows read.
package com.facebook.ads;

public abstract class NativeAdBase {

    /**
     * Only ALL here; the SDK also defines NONE.
     */
    public enum MediaCacheFlag {
        ALL
    }

    public abstract String getAdvertiserName();

    public abstract String getAdBodyText();

    public abstract String getAdSocialContext();

    public abstract String getAdCallToAction();

    public abstract boolean hasCallToAction();
}
