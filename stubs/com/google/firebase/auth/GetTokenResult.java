/*
 * A stand-in for GetTokenResult of Firebase Authentication: the claims of a user's id token that the
 * app reads, here the provider the user signed in with.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String signInProvider;

    GetTokenResult(String signInProvider) {
        this.signInProvider = signInProvider;
    }

    public String getSignInProvider() {
        return signInProvider;
    }
}
