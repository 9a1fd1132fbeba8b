// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): no crash report server here.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Ignored here, unlike Crashlytics.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
