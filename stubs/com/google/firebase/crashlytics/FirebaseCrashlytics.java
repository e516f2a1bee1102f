package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (not served here): only the members the app calls. It sends
 * nothing, so it keeps nothing.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setCustomKey(String key, String value) {
    }
}
