// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdsManager. It loads no ads:
// each load reports a no-fill AdError to the listener on the main looper, and nextNativeAd()
// gives null, so lists show without ad rows.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    private Listener listener;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    /**
     * Ignores all three arguments; the SDK's manager requests that many ads for the placement.
     */
    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdError(new AdError(1001, "No Fill"));
        });
    }

    /**
     * Ignores the cache flag.
     */
    public void loadAds(NativeAdBase.MediaCacheFlag mediaCacheFlag) {
        loadAds();
    }

    public NativeAd nextNativeAd() {
        return null;
    }
}
