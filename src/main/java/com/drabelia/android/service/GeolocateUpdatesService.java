/*
 * Gets one location fix, stamps it onto every pending update row that has no position yet, then
 * asks for a send-only sync and stops. The static start methods decide whether to start the
 * service at all. onCreate connects a GoogleApiClient, onConnected asks for high-accuracy updates,
 * and onLocationChanged takes the first fix under 30 m, or any fix once 5000 ms have passed since
 * onCreate. Missing permission, connection failure and a used fix all end with a sync request:
 * SyncService2 JOBS_SEND when the sync-version-2 pref is set, SyncService otherwise. Pending
 * updates therefore go out with or without a location. The static running flag is set in onCreate
 * and cleared in onDestroy, and the start methods check it before starting another instance.
 */
package com.drabelia.android.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomFieldUpdate;
import com.drabelia.android.model.HazardUpdate;
import com.drabelia.android.model.ImageCustomFieldUpdate;
import com.drabelia.android.model.JobEvent;
import com.drabelia.android.model.JobNoteUpdate;
import com.drabelia.android.model.ProofOfDeliveryUpdate;
import com.drabelia.android.model.ShiftStateUpdate;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.util.OperatingHoursHelper;
import com.drabelia.android.util.PermissionsChecker;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

public class GeolocateUpdatesService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    public static final String TAG = "GeolocateUpdatesService";
    /**
     * Milliseconds measured from startTime. Once this much time has passed, a fix is used whatever
     * its accuracy.
     */
    private static final long MAX_ALLOWED_DURATION = 5000;
    public GoogleApiClient client;
    /**
     * Wall-clock time in epoch milliseconds, set in onCreate. onLocationChanged uses it to compute
     * the elapsed time.
     */
    long startTime;
    /**
     * Process-wide flag read by isRunning and the static start methods. It is true from onCreate
     * until onDestroy.
     */
    static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it hands out no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is set before the client connects, so a start request that arrives while the
        // connection is pending finds the service already running.
        running = true;
        startTime = new Date().getTime();
        ConditionalLog.i(TAG, "Started");
        // connect() does not block. Its result comes back later through onConnected or
        // onConnectionFailed, both handled by this service.
        client = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        client.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Fine and coarse location permission must both be granted. If either is missing, no fix
        // is requested: pending updates are synced without a position and the service stops.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (new PrefsHelper(this).isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
            } else {
                SyncService.requestSendOnlySync(this);
            }
            // Disconnects the client before stopSelf so the connection does not outlive the
            // service.
            client.disconnect();
            this.stopSelf();
        } else {
            // A 100 ms interval means fixes keep arriving until onLocationChanged accepts one and
            // removes the updates.
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(100);

            LocationServices.FusedLocationApi
                    .requestLocationUpdates(client, request, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // No fix is possible here, so pending updates are still sent, just without coordinates.
        if (new PrefsHelper(this).isSyncVersion2()) {
            SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
        } else {
            SyncService.requestSendOnlySync(this);
        }
        this.stopSelf();
    }

    /**
     * Left empty: it neither syncs nor stops the service.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Examples: a fix with accuracy 12 at 800 ms is used; a fix with accuracy 45 at 3200 ms is
        // ignored; a fix with accuracy 45 at 5100 ms is used, because the time limit has run out.
        long elapsedTime = new Date().getTime() - startTime;
        ConditionalLog.i(TAG, "Got a location: %s. Elapsed time is %d ms", location, elapsedTime);
        // Wait for an accurate fix unless the time allowance has run out
        if (location.getAccuracy() < 30 || elapsedTime >= MAX_ALLOWED_DURATION) {
            ConditionalLog.i(TAG, "Using location.");

            try {
                // Each UPDATE touches only rows whose mobile_effective_at is null, so rows stamped
                // by an earlier run keep their first position. mobile_effective_at gets the fix
                // time from Location.getTime, in epoch milliseconds. All values are bound as
                // strings.
                int oto = Daos.get(JobEvent.class)
                        .executeRaw("update job_events set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                int cfto = Daos.get(CustomFieldUpdate.class)
                        .executeRaw("update cf_updates set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                int cfito = Daos.get(ImageCustomFieldUpdate.class)
                        .executeRaw("update cf_image_updates set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                int poto = Daos.get(ProofOfDeliveryUpdate.class)
                        .executeRaw("update pod_updates set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                int sco = Daos.get(StepCompletion.class)
                        .executeRaw("update step_completions set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                int sso = Daos.get(ShiftStateUpdate.class)
                        .executeRaw("update shiftstateupdate set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                // The hazard and job note row counts are not kept, so they are left out of the log
                // line below.
                Daos.get(HazardUpdate.class)
                        .executeRaw("update hazard_updates set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                Daos.get(JobNoteUpdate.class)
                        .executeRaw("update job_note_updates set mobile_lat = ?, mobile_lng = ?, mobile_effective_at = ?, mobile_accuracy = ? where mobile_effective_at is null",
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getTime()),
                                String.valueOf(location.getAccuracy()));

                // The job_events count (oto) goes in the fifth slot of the message, not the first.
                ConditionalLog.i(TAG, "Updated %d cf_updates, %d cf_image_updates, %d pod_updates, %d step_completions, %d (un)pause events, %d shift changes", cfto, cfito, poto, sco, oto, sso);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Location updates are removed before disconnecting so no further callbacks arrive.
            // Any error here is only logged, so the sync request is still made.
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                client.disconnect();
            } catch (Exception ex) {
                ConditionalLog.i(TAG, "Exception occurred: %s", ex.toString());
            }

            if (new PrefsHelper(this).isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
            } else {
                SyncService.requestSendOnlySync(this);
            }
            // Stopping the service leads to onDestroy, which clears running.
            this.stopService(new Intent(this, GeolocateUpdatesService.class));
        } else {
            // Updates keep coming at the requested interval, and the next fix is checked again.
            ConditionalLog.i(TAG, "Accuracy too low and more time allowed. Not using location.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        ConditionalLog.i(TAG, "Stopped");
    }

    /**
     * Three conditions must all hold: location permission, position tracking enabled, and current
     * time within operating hours. If the service is already running or App.isBackground is set,
     * it syncs at once rather than starting a second instance. When the service is started, it
     * syncs itself after its fix, so this method does not sync in that case.
     */
    public static void startGeolocationAndSend(Context context) {
        if (PermissionsChecker.hasLocationPermissions(context) &&
                App.prefs().getPositionTrackingEnabled() &&
                OperatingHoursHelper.isDuringOperatingHours(new GregorianCalendar(), App.prefs())) {
            if (isRunning() || App.isBackground) {
                ConditionalLog.i(TAG, "Not starting geolocation service, because it is already running");
                if (new PrefsHelper(context).isSyncVersion2()) {
                    SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
                } else {
                    SyncService.requestSendOnlySync(context);
                }
            } else {
                ConditionalLog.i(TAG, "Starting geolocation service...");
                context.startService(new Intent(context, GeolocateUpdatesService.class));
            }
        } else {
            ConditionalLog.i(TAG, "Skipping geolocation, as location is disabled, we're outside of operating hours, or we don't have Location permissions.");
            if (new PrefsHelper(context).isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
            } else {
                SyncService.requestSendOnlySync(context);
            }
        }
    }

    /**
     * When the three conditions hold, this behaves like startGeolocationAndSend but does nothing
     * if the service is already running or the app is in the background. When the conditions fail,
     * it sends an ordered job update instead of a full send-only sync. If the service is started,
     * it ends with the JOBS_SEND sync, not with this single send.
     */
    public static void startGeolocationAndUpdateJob(Context context) {
        if (PermissionsChecker.hasLocationPermissions(context) &&
                App.prefs().getPositionTrackingEnabled() &&
                OperatingHoursHelper.isDuringOperatingHours(new GregorianCalendar(), App.prefs())) {
            if (isRunning() || App.isBackground) {
                ConditionalLog.i(TAG, "Not starting geolocation service, because it is already running");
            } else {
                ConditionalLog.i(TAG, "Starting geolocation service...");
                context.startService(new Intent(context, GeolocateUpdatesService.class));
            }
        } else {
            ConditionalLog.i(TAG, "Skipping geolocation, as location is disabled, we're outside of operating hours, or we don't have Location permissions.");
            if (new PrefsHelper(context).isSyncVersion2()) {
                SingleSendService2.doSync(SingleSendService2.SendType.ORDERED_JOB_UPDATE, -1L);
            } else {
                Intent intent = new Intent(context, SingleSendService.class);
                // The extra names the ordered job update sender as the action for
                // SingleSendService to run.
                intent.putExtra("actionType", "com.drabelia.android.SingleSendService.OrderedJobUpdateSender");
                context.startService(intent);
            }
        }
    }
}
