/*
 * A stand-in for FirebaseApp, the core of the Firebase SDK (its back end can't be had here, and the
 * Firebase stand-ins keep their data in memory or in the app's files): one default app per process,
 * set up at start by FirebaseInitProvider as the SDK does, and again by the app's own call.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        // Never null in this stub, unlike the real call when no Firebase options resource is
        // found; another application context replaces the app.
        if (defaultApp == null || defaultApp.applicationContext != application) defaultApp = new FirebaseApp(application);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
