// Stand-in for Firebase Crashlytics, which can't run here: it writes what it is given to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal: " + throwable, throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
