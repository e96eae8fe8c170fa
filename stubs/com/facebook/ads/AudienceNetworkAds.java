// Stand-in for Facebook Audience Network's com.facebook.ads.AudienceNetworkAds. No ad service is
// reached from here: NativeAdsManager loads no ads and reports an AdError.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    /** There is no ad SDK to start. */
    public static void initialize(Context context) {
    }
}
