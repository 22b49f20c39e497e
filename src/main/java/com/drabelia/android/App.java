/*
 * Application subclass that prepares process-wide state before any screen runs and then serves as
 * a static access point to it. onCreate first deletes some cached files once, stores itself in
 * instance, records a launch event, sets crash-report keys from stored preferences, starts the
 * activity lifecycle and connectivity helpers, loads preference defaults, installs LeakCanary, and
 * creates the two event buses last. The static helpers get(), prefs(), bus(), messagingBus() and
 * the directory getters read state set there, so they return null or fail if called before
 * onCreate has run.
 */
package com.drabelia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.multidex.MultiDex;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.drabelia.android.service.CurrentActivityLifecycleService;
import com.drabelia.android.util.ConnectivityManager;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import jonathanfinerty.once.Once;

import static com.drabelia.android.AnswersConsts.EVENT_APP_LAUNCH;
import static com.drabelia.android.AnswersConsts.KEY_GEOCODER_PRESENT;
import static com.drabelia.android.AnswersConsts.KEY_VIEW_MODE;

public class App extends Application {
	private static final String TAG = "VworkApplication";

	/**
	 * Assigned in onCreate from getApplicationContext(); get() returns null until then.
	 */
	private static App instance;

	private Activity mCurrentActivity;

	// Event bus to publish sync progress
	private static Bus syncProgressBus;
	private static Bus messagingBus;

	/**
	 * Both buses are created at the very end of onCreate, so bus() and messagingBus() return null
	 * to any code that runs earlier.
	 */
	public static Bus bus() {
		return syncProgressBus;
	}
	public static Bus messagingBus() { return messagingBus; }

    private static boolean hasFocus;

    /**
     * Public static flags; isVisible is set by setCurrentActivity and is true exactly while a
     * non-null current activity is held.
     */
    public static boolean isBackground;
    public static boolean isVisible;

	/**
	 * Static, so the last message passed to setSyncException is shared by every caller until it is
	 * replaced.
	 */
	private static String syncErrorMessage;

    private static PrefsHelper prefsHelper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override 
	public void onCreate() {
		super.onCreate();
        // One-time removal of cached data files, remembered via the "fixed" flag.
        try {
            // The flag is stored only after all four deletions, and the catch below swallows any
            // exception. A failure therefore leaves the flag unset, and the deletions run again on
            // the next launch. Deleting a file that does not exist just returns false.
            SharedPreferences sharedPreferences = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!sharedPreferences.contains("fixed")) {
                File m_File_ZoomTables = new File(getFilesDir(), "ZoomTables.data");
                File m_File_SavedClientParameters = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File m_File_ServerControlledParametersManager = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File m_File_ServerControlledParametersManagerV1 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());

                m_File_ZoomTables.delete();
                m_File_SavedClientParameters.delete();
                m_File_ServerControlledParametersManager.delete();
                m_File_ServerControlledParametersManagerV1.delete();

                sharedPreferences.edit().putBoolean("fixed", true).apply();
            }
        } catch(Exception ignored) {}

		// Must come before the first prefs() call below, because prefs() builds its PrefsHelper
		// from App.get().
		instance = (App) getApplicationContext();
        Once.initialise(this);

        String geocoderPresent;
        try {
            // The launch event records "true" or "false" here, or "error" if the check throws, so
            // a geocoder problem never stops startup.
            geocoderPresent = String.valueOf(Geocoder.isPresent());
        } catch (Exception e) {geocoderPresent = "error";}

        VWLog.logToAnswers(new VWCustomEvent(EVENT_APP_LAUNCH)
                .putString(KEY_VIEW_MODE, getString(R.string.view_mode))
                .putString(KEY_GEOCODER_PRESENT, geocoderPresent), this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // This prefs() call creates prefsHelper, which the lines below then read directly through
        // the static field.
        FirebaseCrashlytics.getInstance().setUserId(prefs().getLastLoginEmail());

        VWLog.setCustomKey("userId", Installation.id(this));
        VWLog.setCustomKey("userName", prefsHelper.getUserFullName());
        VWLog.setCustomKey("is_logged_in", true);

        FirebaseCrashlytics.getInstance().setCustomKey("syncversion2", prefsHelper.isSyncVersion2());
        VWLog.setCustomKey("syncversion2", prefsHelper.isSyncVersion2());
        VWLog.setCustomKey("do_sync_logging", prefsHelper.isSyncLoggingEnabled());
        VWLog.setCustomKey("background_sync", prefsHelper.getBackgroundDataPolicy());

        VWLog.setCustomKey("start_on_boot", prefsHelper.isStartOnBootEnabled());

        // Three-way label: debug builds first, then non-debug builds with crash logging on, and
        // every other build is tagged as release.
        if (BuildConfig.IS_DEBUG) {
            VWLog.setCustomKey("CrashBuild", "debug build");
        } else if (!BuildConfig.IS_DEBUG && BuildConfig.IS_CRASH_LOGGING) {
            VWLog.setCustomKey("CrashBuild", "imitation release build");
        } else {
            VWLog.setCustomKey("CrashBuild", "release build");
        }

        CurrentActivityLifecycleService.initialize(this);
        ConnectivityManager.registerConnectivityCallback();

		// With readAgain set to true, each XML's defaults are applied on every launch; per the
		// platform docs, values already stored are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.general_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.interface_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.position_tracking_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.privacy_preferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.operating_hours_preference, true);

		LeakCanary.install(this);

        hasFocus = true;
        // ThreadEnforcer.ANY allows posting and registration on any thread, so subscribers may be
        // called off the main thread.
        syncProgressBus = new Bus(ThreadEnforcer.ANY);
        messagingBus = new Bus(ThreadEnforcer.ANY);
	}

	public static App get() { return instance; }

    public boolean isFocused() { return hasFocus; }

	public String getSyncErrorMessage() { return syncErrorMessage; }

	public void setSyncException(String message) { syncErrorMessage = message; }

    /**
     * Creates drabeLia under the app's private files directory when it is missing and returns it
     * either way. The pod_storage and templates getters build on it, so calling them creates this
     * directory too.
     */
    public static File getSharedDirectory() {
        File sharedDir = new File(App.get().getFilesDir(), "drabeLia");

        ConditionalLog.i(TAG, "Shared dir: " + sharedDir.toString());

        if (!sharedDir.exists()) {
            ConditionalLog.i(TAG, "Creating shared dir");
            sharedDir.mkdirs();
        }

        return sharedDir;
    }

    public static File getExportedPrintDirectory() {
        File exportedPrintDir = new File(App.get().getFilesDir(), "print");

        if (!exportedPrintDir.exists()) {
            ConditionalLog.i(TAG, "Creating print dir");
            exportedPrintDir.mkdirs();
        }

        return exportedPrintDir;
    }

    public static File getPodStorageDirectory() {
        File podStorageDir = new File(App.getSharedDirectory(), "pod_storage");

        if (!podStorageDir.exists()) {
            podStorageDir.mkdirs();
        }

        return podStorageDir;
    }

    public static File getTemplateDirectory() {
        File templateDir = new File(App.getSharedDirectory(), "templates");

        ConditionalLog.i(TAG, "Template dir: " + templateDir.toString());

        if (!templateDir.exists()) {
            ConditionalLog.i(TAG, "Creating template dir");
            templateDir.mkdirs();
        }
        return templateDir;
    }

	/**
	 * Lazily creates a single PrefsHelper from App.get(), so it works only after onCreate has
	 * assigned instance.
	 */
	public static PrefsHelper prefs ()
	{
		if (prefsHelper == null)
		{
			prefsHelper = new PrefsHelper(App.get());
		}
		return prefsHelper;
	}

    public static HashSet<String> permissions() {
        return App.prefs().getUserPermissions();
    }


    /**
     * A null view is ignored; otherwise the keyboard is hidden for the view's window and the view
     * loses focus.
     */
    public static void hideSoftKeyboard (Activity activity, View view) {
		if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
			view.clearFocus();
		}
	}

	public static void showSoftKeyboard(final Activity activity, final View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Asks for the keyboard after 200 ms. new Handler() binds to the calling thread's Looper, so
     * this must be called from a thread that has one, such as the main thread.
     */
    public static void showSoftKeyboard(final Activity activity, final View view, boolean delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    public void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    /**
     * Passing null marks the app as not visible.
     */
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
        isVisible = mCurrentActivity != null;
    }

    public void setIsBackground(boolean isBackground) {
        this.isBackground = isBackground;
    }

}
