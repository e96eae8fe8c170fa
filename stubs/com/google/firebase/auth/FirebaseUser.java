/*
 * A stand-in for FirebaseUser of Firebase Authentication: an account signed in through the FirebaseAuth
 * stand-in. No mail can be sent here, so the verification link of sendEmailVerification counts as
 * opened at once; as with the service, the user sees it only after reload().
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String signInProvider;
    String displayName;
    private volatile boolean emailVerified;
    private volatile boolean verificationLinkOpened;

    FirebaseUser(String uid, String email, String signInProvider) {
        this.uid = uid;
        this.email = email;
        this.signInProvider = signInProvider;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Email accounts, the only ones the stand-in signs in, have no phone number. */
    public String getPhoneNumber() {
        return null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        verificationLinkOpened = true;
        return Tasks.forResult(null);
    }

    public Task<Void> reload() {
        emailVerified = verificationLinkOpened;
        return Tasks.forResult(null);
    }

    /**
     * forceRefresh is ignored, and the result holds only the sign-in provider, while the real one
     * also holds the token and its claims.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(signInProvider));
    }
}
