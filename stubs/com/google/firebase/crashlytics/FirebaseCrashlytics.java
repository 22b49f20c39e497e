// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: no crash reports leave the device here; log lines,
// non-fatal exceptions, the user id and custom keys are written to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(@NonNull String message) {
        Log.i(TAG, message);
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public void setUserId(@NonNull String identifier) {
        Log.i(TAG, "User id: " + identifier);
    }

    /**
     * Only logged here; the library also keeps this setting across launches and obeys it, while
     * this stub collects nothing either way.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "Collection enabled: " + enabled);
    }

    public void setCustomKey(@NonNull String key, @NonNull String value) {
        logKey(key, value);
    }

    public void setCustomKey(@NonNull String key, boolean value) {
        logKey(key, value);
    }

    public void setCustomKey(@NonNull String key, double value) {
        logKey(key, value);
    }

    public void setCustomKey(@NonNull String key, float value) {
        logKey(key, value);
    }

    public void setCustomKey(@NonNull String key, int value) {
        logKey(key, value);
    }

    public void setCustomKey(@NonNull String key, long value) {
        logKey(key, value);
    }

    private static void logKey(String key, Object value) {
        Log.d(TAG, "Custom key " + key + " = " + value);
    }
}
