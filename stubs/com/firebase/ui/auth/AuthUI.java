/*
 * A stand-in for AuthUI of FirebaseUI Auth (a sign-in service, not rebuilt here): its sign-in intent
 * opens SignInActivity, a plain screen that signs an email account in through the FirebaseAuth stand-in.
 * Only email sign-in is offered there, whatever providers are asked for; Smart Lock has nothing to keep.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    /**
     * Gives one shared instance without touching FirebaseApp, unlike the real AuthUI, which throws
     * when the default app is not initialized; in this stub that check comes only at build().
     */
    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {

        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public final class SignInIntentBuilder {

        private int logo;
        private int theme;
        private String tosUrl;
        private String privacyPolicyUrl;

        /**
         * The list is ignored in this stub, while the real builder offers exactly the providers
         * given.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_LOGO, logo)
                    .putExtra(SignInActivity.EXTRA_THEME, theme)
                    .putExtra(SignInActivity.EXTRA_TOS_URL, tosUrl)
                    .putExtra(SignInActivity.EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl);
        }
    }
}
