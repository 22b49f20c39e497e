// Stand-in for Firebase Analytics' FirebaseAnalytics: no events leave the device here; each event and its parameters
// are written to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /**
     * Holder of event names; the app's own events extend it.
     */
    public static class Event {
        protected Event() {
        }
    }

    private FirebaseAnalytics() {
    }

    @NonNull
    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        return INSTANCE;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        StringBuilder line = new StringBuilder("Event: ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }
}
