package com.drabelia.android.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.exception.CrashlyticsException;
import com.drabelia.android.exception.CrashlyticsNetworkException;

import retrofit.RetrofitError;

public class VWLog {

    public static void logToCrashlytics(String string) {
        FirebaseCrashlytics.getInstance().log(string);
    }

    public static void logToCrashlytics(String prefix, String string) {
        // prefix and string are joined with no separator, so any spacing has to be in prefix.
        FirebaseCrashlytics.getInstance().log(prefix + string);
    }

    public static void logRetrofitErrorToCrashlytics(RetrofitError error) {
        // Wrapping the RetrofitError lets it be recorded as a non-fatal exception.
        CrashlyticsNetworkException e = new CrashlyticsNetworkException(error);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logExceptionToCrashlytics(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    public static void logRetrofitErrorToCrashlytics(String url, String message) {
        // Recorded as a non-fatal exception built from the URL and message, with no RetrofitError
        // needed.
        CrashlyticsException e = new CrashlyticsException(url, message);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logToAnswers(VWCustomEvent event, Context context) {
        // Does the same as VWCustomEvent.logEvent and sends the event's own name and params.
        if (new PrefsHelper(context).isAnalyticsOptOut()) return;
        FirebaseAnalytics.getInstance(context).logEvent(event.eventName, event.params);
    }

    /**
     * Key/value pair to assist with debugging crashed app instances. Null values are skipped.
     */
    public static void setCustomKey(@NonNull String key, @Nullable String value) {
        // A null value leaves any earlier value for this key in place instead of clearing it.
        if (value == null) return;
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * Key/value pair to assist with debugging crashed app instances.
     */
    public static void setCustomKey(@NonNull String key, boolean value) {
        // Each overload keeps the value's own type in the crash report instead of turning it into
        // a string.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * Key/value pair to assist with debugging crashed app instances.
     */
    public static void setCustomKey(@NonNull String key, double value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * Key/value pair to assist with debugging crashed app instances.
     */
    public static void setCustomKey(@NonNull String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * Key/value pair to assist with debugging crashed app instances.
     */
    public static void setCustomKey(@NonNull String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * Key/value pair to assist with debugging crashed app instances.
     */
    public static void setCustomKey(@NonNull String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
