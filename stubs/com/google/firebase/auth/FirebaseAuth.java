/*
 * A stand-in for FirebaseAuth of Firebase Authentication (the sign-in service can't be had here): the
 * signed-in user of this process. The accounts signed in are kept by uid for the life of the process,
 * as the service would keep them. The sign-in screen of the FirebaseUI stand-in signs users in.
 */
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Not in the real API: the sign-in screen of the FirebaseUI stand-in calls it for an email
     * account. The uid is derived from the email, so the same email always signs in the same account.
     */
    public synchronized FirebaseUser signIn(String email, String displayName) {
        // The uid has 28 characters, as Firebase's generated uids do, but here it is derived from
        // the trimmed, lowercased email, so case and surrounding spaces sign in the same account.
        String uid = uidOf(email.trim().toLowerCase(Locale.ROOT));
        FirebaseUser user = accounts.get(uid);
        if (user == null) {
            user = new FirebaseUser(uid, email.trim(), "password");
            accounts.put(uid, user);
        }
        if (displayName != null && !displayName.isEmpty()) {
            user.displayName = displayName;
        }
        currentUser = user;
        return user;
    }

    private static String uidOf(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                uid.append(UID_CHARS.charAt((hash[i] & 0xff) % UID_CHARS.length()));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
