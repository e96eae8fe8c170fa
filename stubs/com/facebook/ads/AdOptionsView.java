// Stand-in for Facebook Audience Network's com.facebook.ads.AdOptionsView, an ad's choices icon.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {

    /**
     * Ignores both ad arguments, which the SDK's view needs to show the icon.
     */
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
