/*
 * Keeps fused location updates running while position tracking is enabled and turns each fix into
 * a Beacon that is stored through the DAO layer, posted on the app bus and followed by an upload
 * request. onCreate checks the access token, the tracking preference and location permission. If
 * they pass, it connects the Google API client, schedules the repeating upload alarm and registers
 * the battery and force-beacon receivers. Once the client connects, onConnected calls
 * setupLocationTracking, which registers one listener per LocationRequest chosen by
 * getAllLocationRequestsForSetting from the accuracy preference and the charging state. Battery
 * broadcasts come back as enqueued work whose plugged extra can switch the request set, and
 * changes to the poll or accuracy preferences rebuild the listeners.
 */
package com.drabelia.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Beacon;
import com.drabelia.android.util.OperatingHoursHelper;
import com.drabelia.android.util.PermissionsChecker;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends JobIntentService but also overrides onStartCommand, so both enqueued battery work and
 * plain service starts reach onHandleWork. The same instance serves as the Google API client's
 * connection callback and as a listener on the default shared preferences.
 */
public class PositionTrackerService extends JobIntentService implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Values compared against prefsHelper.getAccuracy(); any other value, including null, falls to
     * the last branch of getAllLocationRequestsForSetting, which registers all six requests.
     */
    public static final String LOCATION_ACCURACY_BEST = "best_accuracy";
    public static final String LOCATION_ACCURACY_BATTERY_SAVING = "battery_saving";
    public static final String LOCATION_ACCURACY_AUTOMATIC = "automatic";

    /**
     * Action handled by UserLocationRequestReceiver, which is only registered after onCreate's
     * checks pass, so this broadcast has no effect while the service is not running.
     */
    public static final String FORCE_BEACON_BROADCAST = "com.drabelia.android.service.PositionTrackerService.ForceSync";

    private static final String TAG = "vwork.PositionTracker";
    /**
     * Converts metres per second to km/h, e.g. 10 m/s becomes 36 km/h.
     */
    private static final double MS_TO_KMH_RATIO = 3.6;

    /**
     * Kept so cancelUploadServiceAlarm cancels the same PendingIntent the alarm was set with; it
     * stays null until setupUploadServiceAlarm runs.
     */
    private PendingIntent uploadServiceIntent;

    private PrefsHelper prefsHelper;
    private BroadcastReceiver mBatteryInfoReceiver;
    /**
     * The six request objects are static, built once by initializeLocationRequests, and shared by
     * every caller of getAllLocationRequestsForSetting.
     */
    private static LocationRequest locationRequestHighAccuracyFrequent;
    private static LocationRequest locationRequestHighAccuracyInfrequent;
    private static LocationRequest locationRequestHighAccuracyDistance;

    private static LocationRequest locationRequestLowPowerFrequent;
    private static LocationRequest locationRequestLowPowerInfrequent;
    private static LocationRequest locationRequestLowPowerDistance;

    private GoogleApiClient googleApiClient;

    /**
     * Holds one listener per registered request, so setupLocationTracking and
     * disableLocationTracking can remove exactly what was registered.
     */
    private List<SimpleLocationListener> listeners = new ArrayList<>();
    /**
     * Its looper delivers location callbacks, so processLocation runs on this thread rather than
     * the main thread.
     */
    private static HandlerThread mLocThread;

    /**
     * Starts true, so tracking set up before the first battery event uses the on-battery request
     * set.
     */
    private boolean onBattery = true;
    /**
     * Fraction of a full charge copied into each beacon; it stays 0 until the first battery event
     * arrives.
     */
    private double batteryLevel = 0;
    private UserLocationRequestReceiver userLocationReceiver = null;

    /**
     * Label matching the current request set, picked in getLocationRequests.
     */
    private String mCurrentStatus = null;
    /**
     * Gates removeLocationUpdates in disableLocationTracking, so listeners are only removed while
     * the client reports a connection.
     */
    private boolean mIsConnectedToLocationService = false;

    @Override
    public void onConnected(Bundle bundle) {
        // setupLocationTracking returns early while the client is still connecting, so this
        // callback is where listeners actually get registered.
        mIsConnectedToLocationService = true;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            setupLocationTracking();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only the flag is cleared; the listener list is kept and gets replaced on the next
        // setupLocationTracking.
        mIsConnectedToLocationService = false;

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ConditionalLog.i(TAG, "Unable to connect to Google Play Services");
        mIsConnectedToLocationService = false;
    }

    /**
     * Starts or stops the service depending on whether the current time is within operating hours.
     * It then schedules an OperatingHoursService wake-up at the next boundary, so this decision
     * runs again then. A null next event schedules nothing. When tracking is disabled, the service
     * stops and any pending wake-up is cancelled.
     */
    public static void setupPositionTrackingService(Context context) {

        PrefsHelper prefs = App.prefs();

        if (prefs.getPositionTrackingEnabled()) {
            if (OperatingHoursHelper.isDuringOperatingHours(Calendar.getInstance(), prefs)) {
                ServiceManager.startPositionTrackingService(context);
            } else {
                ServiceManager.stopPositionTrackingService(context);
            }

            OperatingHoursHelper.NextEvent event = OperatingHoursHelper.calculateNextEvent(Calendar.getInstance(), prefs);
            if (event != null) {
                OperatingHoursService.scheduleOperatingHoursServiceWakeUp(context, event.at);
            }
        } else {
            ServiceManager.stopPositionTrackingService(context);
            OperatingHoursService.cancelOperatingHoursServiceWakeUp(context);
        }
    }

    /**
     * Sends the force-beacon broadcast at any time; forceBeaconIfInOperatingHours below sends it
     * only inside operating hours.
     */
    public static void forceBeacon(Context context) {

        Intent intent = new Intent(FORCE_BEACON_BROADCAST);
        context.sendBroadcast(intent);
    }

    public static void forceBeaconIfInOperatingHours(Context context) {
        boolean isDuringOperatingHours = OperatingHoursHelper.isDuringOperatingHours(Calendar.getInstance(), App.prefs());
        if (isDuringOperatingHours) {
            Intent intent = new Intent(FORCE_BEACON_BROADCAST);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefsHelper = new PrefsHelper(PositionTrackerService.this);

        // The thread is started before the checks, so mLocThread is already set when onDestroy
        // calls quit, even if stopSelf runs below.
        mLocThread = new HandlerThread("locationThread");
        mLocThread.start();

        // Any failed condition stops the service before receivers, the alarm or the client are set
        // up. The teardown in onDestroy therefore relies on its null checks.
        if (prefsHelper.getAccessToken() == null || !prefsHelper.getPositionTrackingEnabled() || !PermissionsChecker.hasLocationPermissions(this)) {
            ConditionalLog.w(TAG, "Shutting down. Not supposed to be running or not logged in or no permissions.");
            stopSelf();
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

            setupLocationTracking();
            setupUploadServiceAlarm();
            registerForBatteryEvents();
            registerUserLocationReceiver();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's setup: the alarm, the battery receiver, location updates, the thread,
        // the force-beacon receiver and the preference listener.
        cancelUploadServiceAlarm();
        unregisterForBatteryEvents();
        disableLocationTracking();
        mLocThread.quit();
        unregisterUserLocationReceiver();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents from startService are handled right here on the calling thread. START_STICKY
        // lets the system recreate the service with a null intent, which is skipped.
        if (intent != null) {
            onHandleWork(intent);
        }
        return START_STICKY;
    }

    private static int JOB_ID = 3000;

    /**
     * Routes work to onHandleWork under JOB_ID; the battery receiver uses this to pass its extras
     * in.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PositionTrackerService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Reads ACTION_BATTERY_CHANGED extras. EXTRA_PLUGGED of 0 means running on battery, and
        // only a change in that state rebuilds the requests, under the same lock as
        // setupLocationTracking.
        if (intent != null) {
            if (intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
                final int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean nowOnBattery = chargePlug == 0;

                synchronized (this) {
                    if (nowOnBattery != onBattery) {
                        onBattery = nowOnBattery;
                        setupLocationTracking();
                    }
                }
            }
            if (intent.hasExtra(BatteryManager.EXTRA_LEVEL) && intent.hasExtra(BatteryManager.EXTRA_SCALE)) {
                // The ints are widened to float so the division keeps its fraction: level 80 with
                // scale 100 gives 0.8, not 0.
                float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryLevel = level / scale;
            }
        }
    }

    private void registerUserLocationReceiver() {
        userLocationReceiver = new UserLocationRequestReceiver();
        registerReceiver(userLocationReceiver, new IntentFilter(FORCE_BEACON_BROADCAST));

    }

    private void unregisterUserLocationReceiver() {
        // The null check makes a second call, or a call after onCreate stopped early, do nothing.
        if (userLocationReceiver != null) {
            unregisterReceiver(userLocationReceiver);
            userLocationReceiver = null;
        }
    }

    /**
     * Clears the stored active provider, removes updates for every listener while connected, then
     * disconnects the client. The listener list itself is left as is.
     */
    private synchronized void disableLocationTracking() {
        prefsHelper.setActiveLocationProvider(null);
        if (googleApiClient != null && mIsConnectedToLocationService) {
            for (SimpleLocationListener l : listeners) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, l);
            }
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    private void setupUploadServiceAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, UploadDataService.class);
        // Request code 0 with this intent identifies the alarm's PendingIntent, which
        // cancelUploadServiceAlarm cancels through the stored field.
        uploadServiceIntent = PendingIntent.getService(this, 0, intent, 0);

        // Runs one upload right away, before the repeating alarm starts.
        UploadDataService.enqueueWork(this, intent);

        // Every 15 minutes
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, uploadServiceIntent);
    }

    /**
     * Called after each processed location, so uploads follow new beacons and do not wait for the
     * alarm.
     */
    private void triggerUpload() {
        Intent intent = new Intent(this, UploadDataService.class);
        UploadDataService.enqueueWork(this, intent);
    }

    private void cancelUploadServiceAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (uploadServiceIntent != null) {
            alarmManager.cancel(uploadServiceIntent);
        }
    }

    /**
     * Runs on the location thread for listener callbacks, or on the receiver's thread for forced
     * beacons. A null location, such as an empty last-known fix, is logged and dropped.
     */
    private void processLocation(Location location) {
        ConditionalLog.i(TAG, "#### Got a location update");
        if (location == null) {
            ConditionalLog.i(TAG, "#### Location was null. Stopping.");
            return;
        }

        Beacon beacon = new Beacon();
        beacon.altitude = location.getAltitude();
        beacon.device_battery_level = batteryLevel;
        // Stamped with the current time, not with the location's own fix time.
        beacon.effective_at = new Date();
        beacon.gps_accuracy = location.getAccuracy();
        beacon.heading = location.getBearing();
        beacon.lat = location.getLatitude();
        beacon.lng = location.getLongitude();

        // Android reports speed in m/s, so a reading of 5 m/s is stored as 18 km/h.
        beacon.speed = location.getSpeed() * MS_TO_KMH_RATIO;

        // A SQLException is only printed. The beacon is still posted, the preferences are updated
        // and an upload is triggered even when the row was not stored.
        try {
            Daos.get(Beacon.class).create(beacon);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        App.bus().post(beacon);

        prefsHelper.setLastKnownLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        prefsHelper.setLastLocationRecordedTime(System.currentTimeMillis());
        prefsHelper.setLastLocationAccuracy(buildAccuracyString(location));
        // Null marks a location without a speed reading, instead of storing 0.
        if (location.hasSpeed()) {
            prefsHelper.setLastLocationSpeed(location.getSpeed());
        } else {
            prefsHelper.setLastLocationSpeed(null);
        }
        triggerUpload();
    }

    /**
     * The "#.#" pattern keeps at most one decimal, so 12.34 becomes "12.3m" and 5.0 becomes "5m".
     */
    private String buildAccuracyString(Location location) {
        DecimalFormat format = new DecimalFormat("#.#");
        StringBuilder res = new StringBuilder();
        res.append("");
        if (location.hasAccuracy()) {
            res.append(format.format(location.getAccuracy())).append("m");
        } else {
            res.append("(no accuracy info)");
        }
        return res.toString();

    }

    /**
     * Builds and connects the client on first use. While it is not yet connected, it calls connect
     * and returns, leaving onConnected to call back here. Once connected, it removes every old
     * listener, then registers one listener per request on mLocThread's looper. The listeners are
     * named "0", "1", and so on by position, for the log. It is synchronized because onConnected,
     * onHandleWork and preference changes all call it.
     */
    private synchronized void setupLocationTracking() {

        if (googleApiClient == null) {

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            googleApiClient.connect();

        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
            return;
        }

        List<LocationRequest> requests = getLocationRequests();

        if (googleApiClient != null && googleApiClient.isConnected()) {

            // Old listeners are removed before the list is cleared; otherwise earlier requests
            // would keep delivering fixes alongside the new ones.
            for (SimpleLocationListener l : listeners) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, l);
            }

            listeners.clear();

            int i = 0;
            for (LocationRequest request : requests) {
                SimpleLocationListener l = new SimpleLocationListener(String.valueOf(i));
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, l, mLocThread.getLooper());
                listeners.add(l);
                i++;
            }
        }
    }

    public static List<LocationRequest> getAllLocationRequestsForSetting(String setting, boolean onBattery) {
        return getAllLocationRequestsForSetting(setting, onBattery, false);
    }

    /**
     * allowed=true adds both the battery and the plugged sets. For automatic: on battery gives
     * LowPowerInfrequent and LowPowerDistance, plugged in gives HighAccuracyFrequent and
     * HighAccuracyDistance, and allowed gives all four. For battery_saving: on battery gives
     * LowPowerInfrequent only, plugged in gives LowPowerFrequent and LowPowerDistance. best
     * ignores the battery state. Each call returns a new list holding the shared request objects.
     */
    public static List<LocationRequest> getAllLocationRequestsForSetting(String setting, boolean onBattery, boolean allowed) {
        initializeLocationRequests();

        List<LocationRequest> requests = new ArrayList<>();

        if (LOCATION_ACCURACY_AUTOMATIC.equals(setting)) {
            if (onBattery || allowed) {
                requests.add(locationRequestLowPowerInfrequent);
                requests.add(locationRequestLowPowerDistance);
            }
            if (!onBattery || allowed) {
                requests.add(locationRequestHighAccuracyFrequent);
                requests.add(locationRequestHighAccuracyDistance);
            }
        } else if (LOCATION_ACCURACY_BATTERY_SAVING.equals(setting)) {
            if (onBattery || allowed) {
                requests.add(locationRequestLowPowerInfrequent);
            }
            if (!onBattery || allowed) {
                requests.add(locationRequestLowPowerFrequent);
                requests.add(locationRequestLowPowerDistance);
            }
        } else if (LOCATION_ACCURACY_BEST.equals(setting)) {
            requests.add(locationRequestHighAccuracyFrequent);
            requests.add(locationRequestHighAccuracyDistance);
        } else {
            requests.add(locationRequestLowPowerFrequent);
            requests.add(locationRequestLowPowerInfrequent);
            requests.add(locationRequestLowPowerDistance);
            requests.add(locationRequestHighAccuracyDistance);
            requests.add(locationRequestHighAccuracyFrequent);
            requests.add(locationRequestHighAccuracyInfrequent);
        }
        return requests;
    }

    /**
     * The null check on the first request guards all six, since they are always assigned together.
     * Times are in milliseconds: HighAccuracyFrequent asks for a fix every 60 s and accepts one
     * every 30 s. The distance requests also need at least 10 m (high accuracy) or 50 m (balanced)
     * of movement.
     */
    private static void initializeLocationRequests() {
        if (locationRequestHighAccuracyFrequent != null) {
            return;
        }

        locationRequestHighAccuracyFrequent = new LocationRequest()
                .setFastestInterval(1000 * 30)
                .setInterval(1000 * 60)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationRequestHighAccuracyInfrequent = new LocationRequest()
                .setFastestInterval(1000 * 60)
                .setInterval(1000 * 60 * 2)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequestHighAccuracyDistance = new LocationRequest()
                .setInterval(1000 * 10)
                .setFastestInterval(1000 * 10)
                .setSmallestDisplacement(10)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationRequestLowPowerDistance = new LocationRequest()
                .setInterval(1000 * 30)
                .setFastestInterval(1000 * 20)
                .setSmallestDisplacement(50)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequestLowPowerInfrequent = new LocationRequest()
                .setFastestInterval(1000 * 60)
                .setInterval(1000 * 60 * 2)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequestLowPowerFrequent = new LocationRequest()
                .setFastestInterval(1000 * 30)
                .setInterval(1000 * 60)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    }

    /**
     * Picks the requests from the accuracy preference and the current charging state, with
     * allowed=false. For an unrecognised setting, mCurrentStatus keeps its previous value.
     */
    private List<LocationRequest> getLocationRequests() {
        initializeLocationRequests();

        String setting = prefsHelper.getAccuracy();

        List<LocationRequest> requests = getAllLocationRequestsForSetting(setting, onBattery);

        if (LOCATION_ACCURACY_AUTOMATIC.equals(setting)) {
            if (onBattery) {
                mCurrentStatus = getString(R.string.tracking_low_power_infrequent);
            } else {
                mCurrentStatus = getString(R.string.tracking_high_accuracy_frequent);
            }
        } else if (LOCATION_ACCURACY_BEST.equals(setting)) {
            mCurrentStatus = getString(R.string.tracking_high_accuracy_frequent);
        } else if (LOCATION_ACCURACY_BATTERY_SAVING.equals(setting)) {
            if (onBattery) {
                mCurrentStatus = getString(R.string.tracking_low_power_infrequent);
            } else {
                mCurrentStatus = getString(R.string.tracking_low_power_frequent);
            }
        }

        return requests;

    }

    private void registerForBatteryEvents() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the
        // current state at once. The receiver copies all extras into an intent aimed at this
        // service and enqueues it for onHandleWork.
        mBatteryInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent incomingIntent) {
                ConditionalLog.i(TAG, "Got device_battery_level event");
                Intent intent = new Intent(getApplicationContext(), PositionTrackerService.class);
                intent.putExtras(incomingIntent);

                PositionTrackerService.enqueueWork(context, intent);

            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryInfoReceiver, filter);
    }

    private void unregisterForBatteryEvents() {
        if (mBatteryInfoReceiver != null) {
            // Guarded because onCreate may have stopped before registering.
            unregisterReceiver(mBatteryInfoReceiver);
        }
        mBatteryInfoReceiver = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Recreates the repeating alarm, which also runs one upload right away through
        // setupUploadServiceAlarm.
        if ("synchronize_every".equals(key)) {
            cancelUploadServiceAlarm();
            setupUploadServiceAlarm();
        }
        // Clears the stored declined-resolution time, then rebuilds the listeners with the new
        // setting.
        if ("poll_every".equals(key) || "accuracy".equals(key)) {
            prefsHelper.setLocationResolutionDeclinedTime(null);
            setupLocationTracking();
        }
    }

    /**
     * Passes every fix to processLocation; the name is the request's position in the list, used
     * only in the log.
     */
    private class SimpleLocationListener implements LocationListener {
        private final String name;

        public SimpleLocationListener(String name) {
            this.name = name;
        }

        @Override
        public void onLocationChanged(Location location) {
            ConditionalLog.i(TAG, String.format("Received a location on %s: %s", name, location.toString()));
            processLocation(location);
        }
    }

    /**
     * Answers FORCE_BEACON_BROADCAST with the fused provider's last known location instead of
     * waiting for a new fix. It does nothing while the client is not connected.
     */
    private final class UserLocationRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (googleApiClient != null && googleApiClient.isConnected()) {
                Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                processLocation(currentLocation);
            }
        }
    }
}
