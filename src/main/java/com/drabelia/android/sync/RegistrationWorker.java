/*
 * Runs FCM device registration as a WorkManager job and builds the one-time requests that schedule
 * it. The factories store the sync type, worker index, worker count and job id as input data,
 * skipping negative values, and the sync-type overload tags the request. `doWork` starts
 * `FcmRegistrationService` when the stored registration id is the empty string. Otherwise it PUTs
 * a `Device` built from that id, keyed by installation id, and returns success on every path that
 * completes.
 */
package com.drabelia.android.sync;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.model.Device;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.FcmRegistrationService;
import com.drabelia.android.service.SyncService2;

public class RegistrationWorker extends BaseWorker{
    public RegistrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * -1 means no "workerIndex" key is written.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder) {
        return getOneTimeWorkRequest(dataBuilder, -1);
    }

    /**
     * Adds "workerIndex" to the caller's builder only when it is zero or more, then builds an
     * untagged request.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder, int workerIndex) {
        if(workerIndex >= 0)
            dataBuilder.putInt("workerIndex", workerIndex);

        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(RegistrationWorker.class)
                .setInputData(data)
                .build();
    }

    /**
     * Negative index, count or job id values are omitted from the input data. The tag comes from
     * the sync type.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex,
                                                           int workerCount, long jobId)
    {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("syncType", syncType.getValue());
        if(workerIndex >= 0) dataBuilder.putInt("workerIndex", workerIndex);
        if(workerCount >= 0) dataBuilder.putInt("workerCount", workerCount);
        if(jobId >= 0) dataBuilder.putLong("jobId", jobId);
        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(RegistrationWorker.class)
                .setInputData(data)
                .addTag(syncType.getTag())
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        super.sendProgressEvent(getInputData(),true);

        String token = getPrefs().getFCMRegistrationId();
        // Only the exact empty string takes this branch. A null id reaches the `Device`
        // constructor below.
        if ("".equals(token)) {
            Intent i = new Intent(getContext(), FcmRegistrationService.class);
            getContext().startService(i);
        } else {
            Device device = new Device(token, App.get().getApplicationContext());

            // Skips the network call when the built device has a null or empty token, only logging
            // it.
            if(device.token != null && device.token.length() > 0) {
                VworkServiceInstance.get().putDevice(
                        device.installation_id, JsonWrapper.wrap("device", device), getPrefs().getAccessToken());
            } else {
                ConditionalLog.i(TAG, "FCM token null or empty");
            }
        }

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
