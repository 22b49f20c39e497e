package com.drabelia.android.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drabelia.android.App;

/**
 *
 * Helper class with some convenience methods for logging commonly used events. Call these methods then
 * call logEvent(Context) to send the event to Firebase Analytics.
 *
 */
public class VWCustomEvent extends FirebaseAnalytics.Event {

    /**
     * Read directly by VWLog.logToAnswers, so the name must be set before logging.
     */
    public String eventName;

    /**
     * Putting the same key twice overwrites the earlier value.
     */
    public Bundle params;

    // Pass the name of your custom event in the constructor.
    public VWCustomEvent(String name) {
        //instantiate the bundle
        params = new Bundle();

        //this is our custom event name
        eventName = name;
    }

    public VWCustomEvent putAccountId() {
        // The account ID is sent as a string, not a number.
        params.putString("Account ID", String.valueOf(App.prefs().getAccountId()));
        return this;
    }

    /**
     * Each put method returns this so calls can be chained before logEvent.
     */
    public VWCustomEvent putSource(String source) {
        params.putString("Source", source);
        return this;
    }

    public VWCustomEvent putState(String state) {
        params.putString("State", state);
        return this;
    }

    public VWCustomEvent putResult(String result) {
        params.putString("Result", result);
        return this;
    }

    public VWCustomEvent putMethod(String method) {
        params.putString("Method", method);
        return this;
    }

    public VWCustomEvent putLong(String key, long value) {
        params.putLong(key, value);
        return this;
    }

    public VWCustomEvent putString(String key, String value) {
        params.putString(key, value);
        return this;
    }

    /**
     * params are not cleared afterwards, so calling this again sends the same event again.
     */
    public void logEvent(Context context) {
        if (new PrefsHelper(context).isAnalyticsOptOut()) return;
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }
}
