/*
 * Fetches the current Firebase instance-id token, saves it in preferences and uploads it as a
 * device record through the REST service. The token request is asynchronous, so onHandleIntent
 * returns before the token arrives and the listener finishes the work later. The send-success flag
 * is set to true as soon as a token is obtained. It is set back to false if building the device or
 * the upload fails.
 */
package com.drabelia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.Device;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.PrefsHelper;

import java.util.Map;

import retrofit.RetrofitError;

public class FcmRegistrationService extends IntentService {
    private static final String TAG = "FcmRegistrationService";

    public FcmRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            ConditionalLog.i(TAG, "onHandleIntent getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        final String refreshedTokenString = task.getResult().getToken();

                        final PrefsHelper prefsHelper = App.prefs();
                        // The token is stored and marked as sent before the upload is attempted;
                        // the catches below reset the flag on failure.
                        prefsHelper.setFCMSendSuccess(true);
                        prefsHelper.setFCMRegistrationId(refreshedTokenString);

                        ConditionalLog.i(TAG, "Refreshed token: " + refreshedTokenString);
                        try {

                            final Device device = new Device(refreshedTokenString, App.get().getApplicationContext());

                            boolean tokenPresent = false;
                            // Together with the length check, this lets the upload run only for a
                            // non-null, non-empty device token; otherwise only a log line is
                            // written.
                            tokenPresent = tokenPresent | (device.token != null);

                            if (tokenPresent && (device.token.length() > 0)) {
                                // Don't process on main thread
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String iid = device.installation_id;
                                            Map<String, Object> payload = JsonWrapper.wrap("device", device);
                                            String accessToken = prefsHelper.getAccessToken();
                                            VworkServiceInstance.get().putDevice(iid, payload, accessToken);
                                        } catch (RetrofitError e) {
                                            prefsHelper.setFCMSendSuccess(false);
                                            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            } else {
                                ConditionalLog.i(TAG, "FCM token null or empty");
                            }

                        } catch (Exception e) {
                            // Covers failures while building the Device or scheduling the upload,
                            // which happen before the background work starts.
                            prefsHelper.setFCMSendSuccess(false);
                            ConditionalLog.i(TAG, "onHandleIntent Failed to complete token refresh", e);
                        }

                    }
                });
    }
}
