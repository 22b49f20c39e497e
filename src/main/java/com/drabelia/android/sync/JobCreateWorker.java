/*
 * Sends jobs created on the device to the server as a WorkManager worker and clears them from the
 * local queue. The static factories pack a sync or send type, an optional worker index and count,
 * and an optional job id into the input data; each number is stored only when it is not negative,
 * so -1 means absent. doWork reads every queued NewJob row, uploads any large.jpg found for its
 * custom fields, posts the job, then deletes the job and its child rows and logs a sync activity
 * entry. It repeats until the queue is empty or a post fails, then posts one JobsCreatedEvent with
 * the count, and every return path reports success.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.model.NewCustomer;
import com.drabelia.android.model.NewHazard;
import com.drabelia.android.model.NewHazardField;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.model.NewStep;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.wrapper.IdResponse;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.events.JobsCreatedEvent;
import com.drabelia.android.util.CustomFieldFileManager;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class JobCreateWorker extends BaseWorker {

    public JobCreateWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder) {
        // Passes -1, which the overload treats as no index, so the request carries only what the
        // caller put in the builder.
        return getOneTimeWorkRequest(builder, -1);
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder, int index) {
        // The caller's own builder is written to, so the index key stays in it if that builder is
        // reused.
        if (index >= 0) builder.putInt("workerIndex", index);
        Data inputData = builder.build();
        return new OneTimeWorkRequest.Builder(JobCreateWorker.class)
                .setInputData(inputData)
                .build();
    }

    /**
     * The type's tag is added to the request; index, count and job id are each left out when
     * negative, so a count of -1 leaves no workerCount key.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType type, int index,
                                                           int count, long jobId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", type.getValue());
        if (index >= 0) builder.putInt("workerIndex", index);
        if (count >= 0) builder.putInt("workerCount", count);
        if (jobId >= 0L) builder.putLong("jobId", jobId);
        Data inputData = builder.build();
        return new OneTimeWorkRequest.Builder(JobCreateWorker.class)
                .setInputData(inputData)
                .addTag(type.getTag())
                .build();
    }

    /**
     * Uses the same syncType key as the sync variant, but never stores an index or count.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SingleSendService2.SendType type, long jobId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", type.getValue());
        if (jobId >= 0L) builder.putLong("jobId", jobId);
        Data inputData = builder.build();
        return new OneTimeWorkRequest.Builder(JobCreateWorker.class)
                .setInputData(inputData)
                .addTag(type.getTag())
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        // The progress event is sent before the disabled check, so it fires even when nothing is
        // sent.
        sendProgressEvent(input, true);

        // Returning here leaves every queued row in place for a later run.
        if (getPrefs().isCreateJobSyncDisabled())
            return Result.success();

        CustomFieldFileManager fileManager = new CustomFieldFileManager();

        boolean jobsToCreate = true;
        boolean postFailed = false;
        int createdJobsCount = 0;

        // The table is queried again after each pass, so jobs queued while a pass runs are also
        // sent. The loop ends when a query returns no rows, after a pass in which a post failed,
        // or on a database error.
        while (jobsToCreate) {
            try {
                List<NewJob> newJobs = Daos.get(NewJob.class).queryForAll();
                ConditionalLog.i(TAG, "New jobs: " + newJobs.size());
                for (NewJob job : newJobs) {
                    try {
                        // put location data within
                        // the body as attributes
                        for (NewStep step :
                                job.steps_attributes) {
                            step.setLocationAttributes(step.getLocation());
                        }
                        for (NewCustomField field :
                                job.custom_fields_attributes) {
                            // The attachment is looked for at the upload directory, then the
                            // field's attachment identifier, then large.jpg; with no file there no
                            // upload is made and attachment_id keeps its value.
                            File uploadDir = fileManager.getUploadDirectory();
                            File uploadFieldDir = new File(uploadDir, field.getAttachmentIdentifier());
                            File attachment = new File(uploadFieldDir, "large.jpg");
                            if (attachment.exists()) {
                                TypedFile file = new TypedFile("image/jpeg", attachment);
                                // A RetrofitError from this upload lands in the same catch as the
                                // job post, so the job is not posted in that case.
                                IdResponse id = VworkServiceInstance.get().postAttachment(file, getPrefs().getAccessToken());
                                // An absent or zero id is ignored, leaving the field's previous
                                // attachment_id in the body.
                                if (id != null && id.id != null && id.id != 0L) {
                                    field.attachment_id = id.id;
                                }
                            }
                        }
                        if (job.customer_attributes != null) {
                            // Must run before getPostBody below so the customer's nested fields
                            // are in the posted body.
                            job.customer_attributes.populateNestedFieldsForJson();
                        }
                        VworkServiceInstance.get().postNewJob(job.getPostBody(), getPrefs().getAccessToken());
                    } catch (RetrofitError error) {
                        // A RetrofitError is recorded. A 404 or 422 is final and the job's rows are
                        // deleted below; any other error keeps them for a later run.
                        FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(error));
                        if (!HttpUtil.is404or422(error)) {
                            postFailed = true;
                            // Skipping here keeps the job's rows for a later run; the remaining
                            // jobs in this pass are still tried.
                            continue;
                        }
                    }
                    // delete everything related to this NewJob job
                    for (NewStep step : job.steps_attributes) {
                        Daos.get(NewStep.class).delete(step);
                    }
                    for (NewCustomField field : job.custom_fields_attributes) {
                        Daos.get(NewCustomField.class).delete(field);
                    }
                    for (NewHazard hazard : job.hazards_attributes) {
                        for (NewHazardField field : hazard.fieldsAttributes) {
                            Daos.get(NewHazardField.class).delete(field);
                        }
                        Daos.get(NewHazard.class).delete(hazard);
                    }
                    if (job.customer_attributes != null) {
                        Daos.get(NewCustomer.class).delete(job.customer_attributes);
                    }
                    Daos.get(NewJob.class).delete(job);
                    // The count includes every job posted, or rejected with 404 or 422, in this pass.
                    createdJobsCount++;
                    // One entry is written per deleted job, including jobs dropped after a 404 or
                    // 422.
                    getSyncActivityDao().create(new SyncActivityEntry(
                            SyncActivityEntry.EVENT_TYPE_UPLOAD,
                            true,
                            getContext().getString(R.string.sync_activity_created_job),
                            null,
                            null));
                }
                // Without postFailed ending the loop, a job that keeps failing would stay in the
                // table, every pass would find rows and the loop would not end. Example: a first
                // pass finds 3 jobs and posts them all, so a second query runs; it finds none and
                // the loop stops.
                if (newJobs.size() > 0 && !postFailed)
                    jobsToCreate = true;
                else
                    jobsToCreate = false;
            } catch (SQLException e) {
                e.printStackTrace();
                // Jobs removed in earlier passes are still counted and reported below.
                jobsToCreate = false;
            }
        }
        // No event is posted when no job was removed.
        if (createdJobsCount > 0) {
            App.bus().post(new JobsCreatedEvent(createdJobsCount));
        }
        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
