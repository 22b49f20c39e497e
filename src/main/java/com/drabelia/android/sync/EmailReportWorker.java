/*
 * Runs the email report upload as a WorkManager worker. The static getOneTimeWorkRequest overloads
 * build requests whose input data keys (syncType, workerIndex, workerCount, jobId) doWork reads
 * back through getInputData and passes to the progress event. doWork then repeatedly reads all
 * queued EmailUpdate rows and PUTs each one as a status report or an invoice. For each row it logs
 * a sync activity entry and deletes the row. Unlike the sender, network errors other than 404 or
 * 422 do not propagate: they stop further passes and leave the failed rows queued.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.EmailUpdate;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.service.SyncService2;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

public class EmailReportWorker extends BaseWorker {

    public EmailReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Passes index -1, which the overload below treats as unset, so no workerIndex key is added.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder){
        /*
         * Get Data from initiating service
         */
        return getOneTimeWorkRequest(dataBuilder, -1);
    }

    /**
     * Adds workerIndex to the caller's builder only when it is zero or more, then builds the
     * request without a sync-type tag, unlike the other overloads.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder, int workerIndex){

        /*
         * Add worker number, if set
         */
        if(workerIndex >= 0){
            dataBuilder.putInt("workerIndex", workerIndex);
        }

        /*
         * Build
         */
        Data fetcherData = dataBuilder.build();
        return new OneTimeWorkRequest.Builder(EmailReportWorker.class)
                .setInputData(fetcherData)
                .build();
    }

    /**
     * A negative workerIndex, workerCount or jobId counts as unset and its key is omitted, while
     * syncType is always stored as its int value and its tag is attached; e.g. index 2, count 5
     * and jobId -1 give the keys syncType, workerIndex=2 and workerCount=5.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex, int workerCount, long jobId){

        Data.Builder dataBuilder = new Data.Builder();
        /*
         * Put sync type
         */
        dataBuilder.putInt("syncType", syncType.getValue());
        /*
         * Put worker index, if set
         */
        if(workerIndex >= 0){
            dataBuilder.putInt("workerIndex", workerIndex);
        }
        /*
         * Put worker count, if set
         */
        if(workerCount >= 0){
            dataBuilder.putInt("workerCount", workerCount);
        }
        /*
         * Put job ID, if set
         */
        if(jobId >= 0){
            dataBuilder.putLong("jobId", jobId);
        }
        /*
         * Build
         * Add tag
         */
        Data fetcherData = dataBuilder.build();
        return new OneTimeWorkRequest.Builder(EmailReportWorker.class)
                .setInputData(fetcherData)
                .addTag(syncType.getTag())
                .build();

    }

    /**
     * Single-send variant: it stores only syncType and a non-negative jobId, tagged with the send
     * type's tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SingleSendService2.SendType syncType, long jobId){
        Data.Builder dataBuilder = new Data.Builder();
        /*
         * Put sync type
         */
        dataBuilder.putInt("syncType", syncType.getValue());
        /*
         * Put job ID, if set
         */
        if(jobId >= 0){
            dataBuilder.putLong("jobId", jobId);
        }
        /*
         * Build
         * Add tag
         */
        Data fetcherData = dataBuilder.build();
        return new OneTimeWorkRequest.Builder(EmailReportWorker.class)
                .setInputData(fetcherData)
                .addTag(syncType.getTag())
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {

        /*
         * Send progress event
         */
       super.sendProgressEvent(getInputData(), true);

        boolean doneProcessingData = false;
        // A row that fails with an error other than 404 or 422 stays queued for a later run.
        // The loop ends once a query returns no rows or a send fails.
        while(!doneProcessingData) {
            doneProcessingData = true;
            // Reset on each pass; it is set when any row in the pass fails with an error other
            // than 404 or 422.
            boolean sendFailed = false;
            try {
                List<EmailUpdate> items = Daos.get(EmailUpdate.class).queryForAll();

                for (EmailUpdate update : items) {
                    try {
                        // 1 = status report, 2 = invoice
                        if (update.report_type == 1) {
                            VworkServiceInstance.get().putEmailJobStatusReport(
                                    update.job_id, update, getPrefs().getAccessToken());
                        } else if (update.report_type == 2) {
                            VworkServiceInstance.get().putEmailJobInvoice(
                                    update.job_id, update, getPrefs().getAccessToken());
                        }

                        // Logged only after the PUT returned without throwing; a report_type other
                        // than 1 or 2 makes no call but still reaches this entry and the delete.
                        getSyncActivityDao().create(
                                new SyncActivityEntry(
                                        SyncActivityEntry.EVENT_TYPE_UPLOAD,
                                        true,
                                        getContext().getString(R.string.sync_activity_requested_report),
                                        null,
                                        null));

                        Daos.get(EmailUpdate.class).delete(update);
                    } catch (RetrofitError e) {
                        FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                        e.printStackTrace();
                        // A 404 or 422 discards the row so it is not retried.
                        if (HttpUtil.is404or422(e)) {
                            Daos.get(EmailUpdate.class).delete(update);
                        } else {
                            // The pass goes on to the remaining rows instead of aborting; this row
                            // stays in the table.
                            sendFailed = true;
                        }
                    }
                }

                // Another pass runs only if this one found rows and all of them were sent or
                // discarded; e.g. 3 rows where one gets a 500 ends the loop after this pass, with
                // that one row kept.
                if (items.size() > 0 && !sendFailed) {
                    doneProcessingData = false;
                }
            } catch(SQLException sqlErr){
                // The SQLException can come from the query, the activity insert or a delete.
                sqlErr.printStackTrace();
                // stop after a database error; queued rows stay for a later run
                doneProcessingData = true;
            }
        }
        // Success is reported even when rows remain queued, so WorkManager does not retry this
        // request on its own.
        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
