/*
 * A stand-in for ShortDynamicLink of Firebase Dynamic Links: the short link made by
 * DynamicLink.Builder.buildShortDynamicLink, with the length choices of its path.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {

    Uri getShortLink();

    @interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }
}
