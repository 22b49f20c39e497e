/*
 * Ends the signed-in session. doLogout unregisters the device in the background and stops tracking
 * and wake-ups. It then wipes the database, attachment files, stored credentials and user
 * preferences, the HTTP cache and the notifications. doLogout needs only a Context and opens no
 * screen. bounceToLoginScreen starts the login activity in a fresh task.
 */
package com.drabelia.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.DB;
import com.drabelia.android.model.Device;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.OperatingHoursService;
import com.drabelia.android.service.ServiceManager;
import com.drabelia.android.ui.LoginActivity;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

import retrofit.RetrofitError;

public class LogoutManager {

    /** Handle the actual logout work. This is dependent on a Context, not an activity. */
    public static void doLogout(Context context, String deviceRegId) {
        DB db = DB.get(context);
        PrefsHelper prefs = new PrefsHelper(context);

        // Without a registration id no server call is made; with one, the unregister request runs
        // on an AsyncTask and the local id is cleared at once, without waiting for the request.
        if (deviceRegId != null) {
            Device device = new Device(null, context);
            new UnregisterOnServerTask(deviceRegId).execute(device);
            prefs.setFCMRegistrationId(null);
        }

        ServiceManager.stopPositionTrackingService(context);
        OperatingHoursService.cancelOperatingHoursServiceWakeUp(context);

        prefs.setLastSyncTime(null);
        App.get().setSyncException(null);
        prefs.resetLocationStats();
        db.truncateAll(context);
        CustomFieldFileManager man = new CustomFieldFileManager();
        // Removes the cf attachment tree and the upload directory; getUploadDirectory recreates
        // that folder just before it is deleted.
        FileUtils.deleteQuietly(man.getRootDir());
        FileUtils.deleteQuietly(man.getUploadDirectory());
        prefs.setAccessToken(null);
        prefs.setAccountState(null);
        prefs.setUserPermissions(null);
        prefs.setUserFullName(null);
        prefs.setUserId(null);
        prefs.setOnShift(null);
        prefs.setShiftModificationTime(null);
        prefs.setAutoShiftOnTime(null);
        AutoShiftOnReceiver.cancelAlarm(context);

        VWLog.setCustomKey("is_logged_in", false);

        // A failure to evict the HTTP cache is only printed and the logout carries on.
        try {
            VworkServiceInstance.getCache().evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Notifier.cancelAllNotifications(context);
    }

    public static void bounceToLoginScreen(Context context) {
        Intent i = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity Context start the activity, and CLEAR_TASK drops the
        // existing back stack so back cannot return to signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    public static class UnregisterOnServerTask extends AsyncTask<Device, Void, Void> {
        private final String token;

        public UnregisterOnServerTask(String token) {
            this.token = token;
        }

        @Override
        protected Void doInBackground(Device... params) {
            try {
                // Sends the device under its installation_id with the saved registration token; a
                // RetrofitError is swallowed, so a failed request ends the task quietly.
                VworkServiceInstance.get().putDevice(params[0].installation_id, JsonWrapper.wrap("device", params[0]), token);
                ConditionalLog.i("Logout", "Successfully unregistered from server");
            } catch (RetrofitError e) {
                // network errors are ignored
            }
            return null;
        }
    }

}
