/*
 * A stand-in for FirebaseDynamicLinks of Firebase Dynamic Links (its link service can't be had here):
 * makes link builders, keeps the short links made in this process, and resolves an intent's link, short
 * or long, to its deep link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static final String PATH_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, Uri> longLinks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        if (link != null) {
            synchronized (this) {
                // Only short links made in this process are kept, so one made before a restart
                // resolves to null, where the service would still resolve it.
                Uri longLink = longLinks.get(link.toString());
                if (longLink != null) {
                    link = longLink;
                }
            }
        }
        String deepLink = link != null && link.isHierarchical() ? link.getQueryParameter("link") : null;
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(Uri.parse(deepLink)));
    }

    /** Gives the long link a new short link of the domain prefix and a random path of the given length. */
    synchronized Uri shorten(String domainUriPrefix, Uri longLink, int pathLength) {
        String shortLink;
        do {
            StringBuilder path = new StringBuilder();
            for (int i = 0; i < pathLength; i++) {
                path.append(PATH_CHARS.charAt(random.nextInt(PATH_CHARS.length())));
            }
            shortLink = domainUriPrefix.replaceAll("/+$", "") + "/" + path;
        } while (longLinks.containsKey(shortLink));
        longLinks.put(shortLink, longLink);
        return Uri.parse(shortLink);
    }
}
