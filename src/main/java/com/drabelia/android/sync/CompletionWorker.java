/*
 * Marks the end of a sync run as a WorkManager job, with request factories that fill input data
 * the same way the fetch workers' factories do. doWork sends the progress event, sets up position
 * tracking and clears the sync-running flag. It then posts a SyncFinishedEvent carrying the sync
 * type and job id read from input data, saves the current time as the last sync time, and
 * broadcasts a completion intent.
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
import com.drabelia.android.service.PositionTrackerService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.util.PrefsHelper;

import java.util.Date;

public class CompletionWorker extends BaseWorker {
    public CompletionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder) {
        return getOneTimeWorkRequest(builder, -1);
    }

    /**
     * Stores workerIndex only if it is non-negative and adds no tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder, int workerIndex) {
        if (workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }

        Data inputData = builder.build();

        OneTimeWorkRequest input = new OneTimeWorkRequest.Builder(CompletionWorker.class)
                .setInputData(inputData)
                .build();
        return input;
    }

    /**
     * Negative workerIndex, workerCount or jobId values are left out of the input data; the
     * request carries the sync type's tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex, int workerCount, long jobId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", syncType.getValue());

        if (workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }

        if (workerCount >= 0) {
            builder.putInt("workerCount", workerCount);
        }

        if (jobId >= 0) {
            builder.putLong("jobId", jobId);
        }

        Data inputData = builder.build();

        OneTimeWorkRequest input = new OneTimeWorkRequest.Builder(CompletionWorker.class)
                .setInputData(inputData)
                .addTag(syncType.getTag())
                .build();
        return input;
    }

    @NonNull
    @Override
    public Result doWork() {

        Data data = getInputData();

        // Passes true, where the fetch workers pass false.
        super.sendProgressEvent(data, true);

        PositionTrackerService.setupPositionTrackingService(context);

        // Cleared before the finished event is posted, so the flag is already false when the event
        // goes out.
        SyncState.setSyncRunning(false);

        // A missing key reads back as -1; a request built without a job id therefore puts -1 into
        // the event.
        int syncTypeInt = getInputData().getInt("syncType", -1);
        long jobId = getInputData().getLong("jobId", -1);

        SyncService2.SyncType syncType = SyncService2.SyncType.getSyncType(syncTypeInt);

        final SyncFinishedEvent syncFinishedEvent =
                new SyncFinishedEvent(syncType, jobId);
        App.bus().post(syncFinishedEvent);

        PrefsHelper prefsHelper = new PrefsHelper(context);
        // Stored as milliseconds since the epoch.
        prefsHelper.setLastSyncTime(new Date().getTime());

        context.sendBroadcast(new Intent(
                "com.drabelia.android.SyncService.SyncCompleteEvent"));

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
