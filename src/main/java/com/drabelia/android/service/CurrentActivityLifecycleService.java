/*
 * Keeps the App's current-activity reference in step with the activity lifecycle. A single
 * callback object is registered on the application. It records each activity as it resumes and
 * clears the reference when that same activity pauses or is destroyed. Call initialize with the
 * App instance before relying on getCurrentActivity.
 */
package com.drabelia.android.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.drabelia.android.App;

public class CurrentActivityLifecycleService {

    public static void initialize(Application application) {
        application.registerActivityLifecycleCallbacks(new CurrentActivityActivityLifecycleCallbacks(application));
    }

    private static class CurrentActivityActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private App mApplication;
        public CurrentActivityActivityLifecycleCallbacks(Application application) {
            // The cast requires the Application passed to initialize to be an App; any other
            // subclass throws ClassCastException when initialize builds this object.
            this.mApplication = (App) application;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            mApplication.setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            clearReferences(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            clearReferences(activity);
        }

        private void clearReferences(Activity activity) {
            Activity currentActivityReference = mApplication.getCurrentActivity();
            // Clears only when the leaving activity is the one stored, so a late destroy of
            // activity A after activity B has resumed leaves B in place.
            if (currentActivityReference != null && currentActivityReference.equals(activity)) {
                mApplication.setCurrentActivity(null);
            }
        }
    }


}
