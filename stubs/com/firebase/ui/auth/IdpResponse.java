/*
 * A stand-in for IdpResponse of FirebaseUI Auth: the outcome that the sign-in screen puts in its result
 * intent.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

/**
 * Holds only an error in this stub, while the real response also carries provider, email and
 * tokens.
 */
public class IdpResponse implements Serializable {

    static final String EXTRA = "extra_idp_response";

    private final Exception error;

    IdpResponse(Exception error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : (IdpResponse) resultIntent.getSerializableExtra(EXTRA);
    }

    public Exception getError() {
        return error;
    }
}
