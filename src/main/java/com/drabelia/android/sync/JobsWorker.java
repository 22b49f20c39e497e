/*
 * Downloads jobs from the server inside a WorkManager worker and reconciles them with the local
 * database. doWork either fetches a few jobs by id or fetches the whole job list, then calls
 * fetchAttachments, saveJobs, integrateLocalChanges, deleteOldJobs and notifyNewJobs in that
 * order. The deleteMissing field is set in doWork before those calls and is read by
 * fetchAttachments, saveJobs and doWork itself. It decides whether local files and records missing
 * from the response may be pruned, which is only allowed when the full list was downloaded. Every
 * return in doWork is Result.success(); network failures are recorded to Crashlytics rather than
 * reported to WorkManager.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.JobWriter;
import com.drabelia.android.db.dao.JobDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldCondition;
import com.drabelia.android.model.CustomFieldUpdate;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobNote;
import com.drabelia.android.model.JobNotification;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.model.LineItemUpdate;
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.events.JobCreatedEvent;
import com.drabelia.android.ui.events.JobDeletedEvent;
import com.drabelia.android.ui.events.JobUpdatedEvent;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.Notifier;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.SyncLogger;
import com.drabelia.android.util.VWLog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * TAG, getPrefs(), context and sendProgressEvent are not declared here and come from BaseWorker;
 * each run of doWork resets jobId and deleteMissing, so one instance carries no state between
 * runs.
 */
public class JobsWorker extends BaseWorker {

    /**
     * Holds the "jobId" input value for the current run; 0 means no specific job was requested,
     * and it is also what a missing key turns into.
     */
    private long jobId = 0;
    /**
     * If a single job is requested, a whole array is not returned by the server. In other words,
     * objects missing from the response should NOT be deleted if only one has been downloaded.
     */
    private boolean deleteMissing = true;


    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public JobsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }


    /**
     * Passes -1 so that no "workerIndex" key is written to the data.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder){
        return getOneTimeWorkRequest(builder, -1);
    }

    /**
     * Writes into the caller's builder, so keys the caller already put are kept; unlike the
     * SyncType overload, this request gets no tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder, int workerIndex) {
        if(workerIndex>= 0) {
            builder.putInt("workerIndex", workerIndex);
        }
        Data data = builder.build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(JobsWorker.class)
                .setInputData(data)
                .build();
        return oneTimeWorkRequest;
    }

    /**
     * Each optional key is written only when non-negative. Example: workerIndex -1, workerCount 3,
     * jobId 42 gives data with syncType, workerCount=3 and jobId=42 but no workerIndex. A jobId of
     * 0 is still written, yet doWork treats 0 as "no job". The syncType tag lets the queued work
     * be found or cancelled by tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex, int workerCount, long jobId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", syncType.getValue());
        if(workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }
        if(workerCount >= 0) {
            builder.putInt("workerCount", workerCount);
        }
        if(jobId >= 0) {
            builder.putLong("jobId", jobId);
        }
        Data data = builder.build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(JobsWorker.class)
                .setInputData(data)
                .addTag(syncType.getTag())
                .build();
        return oneTimeWorkRequest;
    }




    @Override
    public Result doWork() {

        // Sends a progress event built from the input data before any network call is made.
        super.sendProgressEvent(getInputData(), false);
        this.jobId = getInputData().getLong("jobId", 0);

        // Queued job ids from SyncQueue; a requested jobId is merged into the same set so it is
        // always downloaded along with them.
        Set<Long> jobIdSet = SyncQueue.getJobsToUpdate();

        if(this.jobId != 0){
            jobIdSet.add(this.jobId);
        }

        ConditionalLog.i(TAG, "Items to get: %s", jobIdSet.toString());

        List<Job> jobList;

        // Doing individual jobs or full jobs?
        if(jobId != 0 && jobIdSet.size() <= 10){
            // The per-id path is taken only when a specific job was requested and at most 10 ids
            // are pending. For example, jobId 42 plus 3 queued ids gives 4 single-job requests,
            // while 42 plus 10 queued ids (11 in all) falls back to the full list. Queued ids
            // without a requested jobId never use this path.
            ConditionalLog.i(TAG, "Downloading individual jobs");

            // A single-job response is not the full list, so nothing absent from it may be
            // deleted; this also stops fetchAttachments and saveJobs from pruning files and
            // local-only rows.
            deleteMissing = false;

            jobList = new ArrayList<Job>();

            // The loop variable shadows the jobId field; inside the loop it is the id being
            // fetched.
            for(Long jobId : jobIdSet){
                // Get job from server
                try {
                    retrofit.client.Response response = VworkServiceInstance.get().getJob(jobId, getPrefs().getAccessToken());
                    // A cached response carries nothing new, so the stored copy of that job is
                    // left untouched and it is not re-saved.
                    if(VworkServiceInstance.responseIsFromCache(response)){
                        ConditionalLog.i(TAG, "Cached response for %d", jobId);
                        continue;
                    }
                    Job job = VworkServiceInstance.getConvertedBody(response, Job.class);
                    jobList.add(job);
                } catch (RetrofitError e) {
                    // A failure for one id is recorded and the loop goes on, so the other ids
                    // still download and the failed job is simply absent from jobList.
                    if (e.getKind() == RetrofitError.Kind.HTTP) {
                        ConditionalLog.i(TAG, "Error response %d", jobId);
                    }
                    ConditionalLog.i(TAG, "doWork Result.failure()");
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                }
            }
        }else{
            ConditionalLog.i(TAG, "Using jobs.json instead of individual ids");

            // The full list is authoritative, so local jobs and related rows missing from it can
            // be pruned later.
            deleteMissing = true;

            // Get jobs from server
            try {
                retrofit.client.Response response = VworkServiceInstance.get().getJobs(getPrefs().getAccessToken());
                // A cached full list means no change, so the worker ends before any save,
                // integration or deletion.
                if(VworkServiceInstance.responseIsFromCache(response)){
                    ConditionalLog.i(TAG, "doWork Result.success()");
                    return Result.success();
                }
                // The body is converted with the Job.jobsArray type and cast to List<Job>.
                jobList = (List<Job>) VworkServiceInstance.getConvertedBody(response, Job.jobsArray);
            } catch (RetrofitError e) {
                // A network error ends the run as success, so WorkManager does not retry it; the
                // next scheduled sync fetches again.
                FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                return Result.success();
            }
        }

        // A null body ends the run without touching the database.
        if(jobList == null){
            ConditionalLog.i(TAG, "doWork Result.failure()");
            return Result.success();
        }

        Set<Long> newJobIdSet = new HashSet<Long>();

        // Thumbnails are fetched first, and jobs are saved before integrateLocalChanges runs, so
        // pending local step completions and field edits are written over the server values just
        // stored instead of being lost.
        fetchAttachments(jobList);

        newJobIdSet.addAll(saveJobs(jobList));

        try {
            // Errors here are printed and swallowed so that deleteOldJobs and notifyNewJobs still
            // run.
            integrateLocalChanges();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // Pruning runs only after the fresh jobs are saved and local changes integrated, and
            // only for a full-list download.
            if (deleteMissing) deleteOldJobs(jobList);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Only ids that saveJobs reported as newly created are passed on, so updated jobs never
        // raise a notification.
        notifyNewJobs(newJobIdSet);

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }

    /**
     * Walks the image custom fields of each job and of each job's hazards. For each field it
     * records an "id_attachmentId" key, and it downloads the thumbnail when the field has a
     * non-zero attachment and no file exists yet. After a full-list sync the key set tells
     * CustomFieldFileManager which stored files to keep.
     */
    private void fetchAttachments(List<Job> jobList){
        CustomFieldFileManager cfFileManager = new CustomFieldFileManager();
        Set<String> attachmentIdSet = new HashSet<String>();

        for(Job job : jobList){
            for (CustomField customField : job.getCustom_fields()) {
                if(!"image".equals(customField.type)){
                    continue;
                }

                // The key is added even when attachment_id is 0, so such a field's files are still
                // kept; only a null attachment is left out. Example: field 7 with attachment 0
                // gives key "7_0" but no download.
                if(customField.attachment_id != null){
                    attachmentIdSet.add(String.format("%d_%d", customField.id, customField.attachment_id));
                }


                if(customField.attachment_id == null || customField.attachment_id == 0){
                    continue;
                }

                // An existing thumbnail file is skipped, so each thumbnail is downloaded at most
                // once until its file is removed.
                File thumbFile = cfFileManager.getFileForWriting(customField, "thumb");

                if(thumbFile != null && thumbFile.exists()){
                    ConditionalLog.i(TAG, String.format("   Skipping thumbnail for %d_%d. File exists: %b", customField.id, customField.attachment_id, thumbFile.exists()));
                    continue;
                }

                ConditionalLog.i(TAG, String.format("Downloading thumbnail for %d_%d", customField.id, customField.attachment_id));

                try {
                    // Any exception from the request or the copy is printed and the loop moves on
                    // to the next field.
                    Response response = VworkServiceInstance.get().getAttachment(customField.attachment_id, "thumbnail", getPrefs().getAccessToken());
                    try {
                        HttpUtil.copyBodyToFile(response, thumbFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }


            // Mirrors the job-level loop for hazard fields, but only RetrofitError and IOException
            // are caught here; any other exception leaves fetchAttachments.
            if(job.hazards!=null && job.hazards.size()>0) {
                for (Hazard hazard : job.hazards) {
                    for (CustomField customField : hazard.customFields) {
                        if(!"image".equals(customField.type)){
                            continue;
                        }
                        if(customField.attachment_id != null){
                            attachmentIdSet.add(String.format("%d_%d", customField.id, customField.attachment_id));
                        }
                        if(customField.attachment_id == null || customField.attachment_id == 0){
                            continue;
                        }

                        File thumbFile = cfFileManager.getFileForWriting(customField, "thumb");

                        if(thumbFile != null && thumbFile.exists()){
                            ConditionalLog.i(TAG, String.format("   Skipping thumbnail for %d_%d. File exists: %b", customField.id, customField.attachment_id, thumbFile.exists()));
                            continue;
                        }

                        ConditionalLog.i(TAG, String.format("Downloading thumbnail for %d_%d", customField.id, customField.attachment_id));

                        try {
                            Response response = VworkServiceInstance.get().getAttachment(customField.attachment_id, "thumbnail", getPrefs().getAccessToken());

                            try {
                                HttpUtil.copyBodyToFile(response, thumbFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (RetrofitError e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Only delete unwanted fields if getting full list of jobs
        if(deleteMissing) {
            // The key set lists every image field in the response, e.g. "12_340", so files for
            // fields or attachments no longer present are removed.
            cfFileManager.deleteUnwantedFields(attachmentIdSet);
            cfFileManager.deleteTmpFiles();
        }
    }

    /**
     * Reapplies pending local changes to stored rows that saving the server copy may have
     * overwritten. StepCompletion rows set or clear a step's completed_at, each touched job is
     * then checked for step order, and CustomFieldUpdate rows overwrite field values. The pending
     * rows are only read here, not deleted.
     */
    private void integrateLocalChanges() throws SQLException {
        Collection<StepCompletion> stepCompletions = Daos.get(StepCompletion.class).queryForAll();

        HashSet<Long> jobIds = new HashSet<Long>();

        ConditionalLog.i(TAG, "Integrating " + stepCompletions.size() + " local changes:");
        //update step completion
        for(StepCompletion stepCompletion : stepCompletions){
            // A completion whose step is no longer stored is skipped.
            Step step = Daos.get(Step.class).queryForId(stepCompletion.step_id);

            if(step == null){
                // Step no longer exists, continue loop.
                continue;
            }

            // Action 0 marks the step complete with the recorded time; any other action value
            // clears completion.
            if(stepCompletion.action == 0){
                step.completed_at = stepCompletion.completed_at;
                Daos.get(Step.class).update(step);
                jobIds.add(stepCompletion.job_id);
                ConditionalLog.i(TAG, "  completed step " + stepCompletion.step_id);
                VWLog.logToCrashlytics(String.format("Integrating: Need to complete job %d -> step %d, completed_at %s.", stepCompletion.job_id, stepCompletion.step_id, stepCompletion.completed_at));
            }else{
                step.completed_at = null;
                Daos.get(Step.class).update(step);
                jobIds.add(stepCompletion.job_id);
                ConditionalLog.i(TAG, "  uncompleted step " + stepCompletion.step_id);
                VWLog.logToCrashlytics(String.format("Integrating: Need to uncomplete job %d -> step %d.", stepCompletion.job_id, stepCompletion.step_id));
            }
        }

        // Check modified jobs for out-of-order complete steps.
        ConditionalLog.i(TAG, "Checking " + jobIds.size() + " jobs for step consistency:");
        // Steps are checked in job.steps order: after the first incomplete step, every later
        // completed step is reset. Example: steps [done, open, done] clear the third; [done, done,
        // open] stay as they are.
        for(long jobId : jobIds) {
            boolean problemFound = false;
            Job job = Daos.get(Job.class).queryForId(jobId);
            boolean stepsBeforeCompleted = true;
            for (Step step : job.steps) {
                if(!step.isCompleted()){
                    stepsBeforeCompleted = false;
                }
                if(step.isCompleted() && !stepsBeforeCompleted){
                    ConditionalLog.i(TAG, "  Complete step found, but a previous step is incomplete. fixing...");
                    problemFound = true;
                    // Step appears complete, but a previous step is incomplete. Fix by reverting to "incomplete" state.
                    step.completed_at = null;
                    Daos.get(Step.class).update(step);
                }
            }
            ConditionalLog.i(TAG, (problemFound ? "  Problem": "  No problem") + " found and fixed with job "+jobId);
        }

        // Apply pending custom field updates to the stored fields.
        Collection<CustomFieldUpdate> customFieldUpdates = Daos.get(CustomFieldUpdate.class).queryForAll();

        // Each update overwrites both value and multiple_values; if several updates share a cf_id,
        // the last one iterated wins. Updates for fields no longer stored are skipped.
        for (CustomFieldUpdate fieldUpdate: customFieldUpdates) {
            CustomField field = Daos.get(CustomField.class).queryForId(fieldUpdate.cf_id);
            if(field == null) continue;
            String prevValue = field.value;
            String updatedValue = fieldUpdate.value;
            field.value = fieldUpdate.value;
            field.multiple_values = fieldUpdate.multiple_values;
            Daos.get(CustomField.class).update(field);
            ConditionalLog.i(TAG, "Updated custom field with value from pending update: id=%d %s -> %s", fieldUpdate.cf_id, prevValue, updatedValue);
        }
    }

    /**
     * Writes each downloaded job through JobWriter after carrying over local state from the stored
     * row. It posts created or updated events for non-prototype jobs and returns the ids of all
     * created jobs, prototypes included. In a full-list sync it also removes local-only line items
     * without pending updates and every invoice that has no remoteId.
     */
    private Set<Long> saveJobs(List<Job> jobList) {
        Set<Long> newJobIdSet = new HashSet<Long>();

        for(Job job : jobList){
            Job existingJob = null;
            try {
                // On an SQL error the exception is logged, existingJob stays null, and the job is
                // still written.
                existingJob = Daos.get(Job.class).queryForSameId(job);
            } catch (SQLException e) {
                e.printStackTrace();
                ConditionalLog.e(TAG, "Caught exception while syncing jobs: ", e);
                SyncLogger.log(getPrefs().isSyncLoggingEnabled(), "Caught exception while syncing jobs:", e);
            }

            // Must run before updateOrSaveJob so that locally held state is part of the row being
            // written.
            job.copyLocalState(existingJob);
            // Creates or updates the job:
            JobWriter.CreateOrUpdateResult result = JobWriter.updateOrSaveJob(job, getContext());

            // If this job was newly saved, notify the screen
            if (result == JobWriter.CreateOrUpdateResult.CREATED) {
                if (!job.is_prototype) {
                    App.bus().post(new JobCreatedEvent(job));
                }
                newJobIdSet.add(job._id);
            }else if(result == JobWriter.CreateOrUpdateResult.UPDATED){
                if (!job.is_prototype) {
                    App.bus().post(new JobUpdatedEvent(job));
                }
            }
        }

        // A null remote_id marks a line item the server has never returned; it is kept only while
        // a LineItemUpdate with a matching local_id still exists.
        if(deleteMissing) {
            try {
                QueryBuilder<LineItem, Long> builder = Daos.get(LineItem.class).queryBuilder();
                builder.where().isNull("remote_id");

                List<LineItem> lineItemList = Daos.get(LineItem.class).query(builder.prepare());

                for (LineItem lineItem : lineItemList) {
                    QueryBuilder<LineItemUpdate, Long> lineItemUpdateLongQueryBuilder = Daos.get(LineItemUpdate.class).queryBuilder();
                    lineItemUpdateLongQueryBuilder.where().eq("local_id", lineItem.id);
                    if (lineItemUpdateLongQueryBuilder.countOf() == 0) {
                        ConditionalLog.i(TAG, "Local-only line item without pending update found, deleting.");
                        Daos.get(LineItem.class).delete(lineItem);
                    } else {
                        ConditionalLog.i(TAG, "Local-only line item WITH pending update found, saving.");
                    }
                }

                // Invoices with a null remoteId are deleted unconditionally, with no
                // pending-update check.
                DeleteBuilder<Invoice, Long> deleteBuilder = Daos.get(Invoice.class).deleteBuilder();
                deleteBuilder.where().isNull("remoteId");
                Daos.get(Invoice.class).delete(deleteBuilder.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return newJobIdSet;
    }

    /**
     * Collects the identifiers present in the response, announces and cleans up files for stored
     * non-prototype jobs that are missing, then deletes jobs, steps, proofs of delivery, hazards,
     * hazard fields, notes and conditions whose identifiers are not in those sets. It must run
     * only on a full-list response, or valid data would be removed.
     */
    private void deleteOldJobs(List<Job> jobList) throws SQLException {
        Set<Long> jobIdSet = new HashSet<Long>();
        Set<Long> stepIdSet = new HashSet<Long>();
        Set<Long> customFieldIdSet = new HashSet<Long>();
        Set<String> hazardUuidSet = new HashSet<String>();
        Set<String> hazardFieldUuidSet = new HashSet<String>();
        Set<Long> hazardCustomFieldIdSet = new HashSet<Long>();
        Set<Long> hazardSignatureSet = new HashSet<Long>();
        Set<String> jobNoteUuidSet = new HashSet<String>();
        Set<String> customFieldConditionIdSet = new HashSet<String>();
        Set<Long> customFieldChoiceIdSet = new HashSet<Long>();

        for(Job job : jobList){
            jobIdSet.add(job._id);

            for(Step step : job.steps){
                stepIdSet.add(step.remote_id);
            }

            for (CustomField field : job.getCustom_fields()) {
                customFieldIdSet.add(field.id);
            }

            if(job.notes!=null) {
                for (JobNote note : job.notes) {
                    jobNoteUuidSet.add(note.uuid);
                }
            }

            if(job.conditions != null) {
                for (CustomFieldCondition condition : job.conditions) {
                    customFieldConditionIdSet.add(condition.id.toString());
                }
            }

            // populate hazard data sets
            if(job.hazards != null) {
                for (Hazard hazard : job.hazards) {
                    hazardUuidSet.add(hazard.uuid);
                    for (HazardField hfield : hazard.fields) {
                        hazardFieldUuidSet.add(hfield.uuid);
                    }
                    for (CustomField customField: hazard.customFields) {
                        hazardCustomFieldIdSet.add(customField.id);
                    }
                }
            }

            if(job.hazard_signatures != null) {
                for (HazardSignature sig : job.hazard_signatures) {
                    hazardSignatureSet.add(sig.id);
                }
            }
        }

        QueryBuilder<Job, Long> builder = Daos.get(Job.class).queryBuilder();
        // Selects only the _id column of stored non-prototype jobs absent from the response, so
        // the events and file cleanup below cover exactly those jobs.
        builder.where().notIn("_id", jobIdSet).and().eq("is_prototype",false);
        builder.selectColumns("_id");

        // DataType.LONG makes column 0 of each row a Long, which the loop below casts.
        GenericRawResults<Object[]> rawResults = Daos.get(Job.class).queryRaw(builder.prepare().getStatement(), new DataType[]{DataType.LONG});


        CustomFieldFileManager cfFileManager = new CustomFieldFileManager();
        for (Object[] result : rawResults.getResults()) {
            Long id = (Long) result[0]; // The 0 index holds the ID
            App.bus().post(new JobDeletedEvent(id));

            // Delete job's files from filesystem:
            Job job = Daos.get(Job.class).queryForId(id);
            // Files are removed while the job row still exists, because the job is needed to list
            // its custom fields.
            for(CustomField field : job.getCustom_fields()){
                cfFileManager.deleteAllFiles(field);
            }
        }

        ConditionalLog.i(TAG, "Allowed job IDs: " + jobIdSet);

        // Delete records the server no longer returns:
        DeleteBuilder<Job, Long> deleteBuilder = Daos.get(Job.class).deleteBuilder();
        // This delete removes every job whose _id is absent, prototypes included; only the
        // non-prototype ones got a JobDeletedEvent above.
        deleteBuilder.where().not().in("_id", jobIdSet);
        Daos.get(Job.class).delete(deleteBuilder.prepare());

        DeleteBuilder<Step, Long> deleteStepBuilder = Daos.get(Step.class).deleteBuilder();
        // Steps are matched by remote_id, the server identifier collected from job.steps.
        deleteStepBuilder.where().not().in("remote_id", stepIdSet);
        Daos.get(Step.class).delete(deleteStepBuilder.prepare());

        DeleteBuilder<ProofOfDelivery, Long> deleteProofOfDelivery = Daos.get(ProofOfDelivery.class).deleteBuilder();
        // Proofs of delivery are kept only for jobs still in the response.
        deleteProofOfDelivery.where().not().in("job_id", jobIdSet);
        Daos.get(ProofOfDelivery.class).delete(deleteProofOfDelivery.prepare());


        // note hazard does not have an "_id" field - so use it's uuid as the "identifier"
        DeleteBuilder<Hazard, String> deleteHazardBuilder = Daos.getStringId(Hazard.class).deleteBuilder();
        Where<Hazard,String> hazDwhere = deleteHazardBuilder.where();
        // Only non-prototype hazards whose uuid is absent from the response are deleted.
        hazDwhere.and( hazDwhere.eq("is_prototype",false),hazDwhere.notIn("uuid", hazardUuidSet));
        Daos.get(Hazard.class).delete(deleteHazardBuilder.prepare());

        hazDwhere.reset();
        // HazardField does not have an "_id" field - so use it's uuid as the "identifier"
        DeleteBuilder<HazardField, String> deleteHazardFieldsBuilder = Daos.getStringId(HazardField.class).deleteBuilder();
        Where<HazardField,String> hfWhere = deleteHazardFieldsBuilder.where();
        // As for hazards, prototype hazard fields are kept and only non-prototype ones absent by
        // uuid are deleted.
        hfWhere.and(hfWhere.eq("is_prototype",false), hfWhere.notIn("uuid", hazardFieldUuidSet));
        Daos.get(HazardField.class).delete(deleteHazardFieldsBuilder.prepare());

        DeleteBuilder<JobNote, String> deleteJobNoteBuilder = Daos.getStringId(JobNote.class).deleteBuilder();
        deleteJobNoteBuilder.where().not().in("uuid", jobNoteUuidSet);
        Daos.get(JobNote.class).delete(deleteJobNoteBuilder.prepare());

        DeleteBuilder<CustomFieldCondition, String> deleteCustomFieldConditionBuilder = Daos.getStringId(CustomFieldCondition.class).deleteBuilder();
        // Condition ids were collected as strings through toString(), matching the String-keyed
        // DAO used here.
        deleteCustomFieldConditionBuilder.where().not().in("id", customFieldConditionIdSet);
        Daos.get(CustomFieldCondition.class).delete(deleteCustomFieldConditionBuilder.prepare());
    }
    
    /**
     * Raises notifications for newly created non-prototype jobs. Nothing is shown when the stored
     * user id is negative or the query fails.
     */
    private void notifyNewJobs(Set<Long> jobIds) {
        PrefsHelper prefs = new PrefsHelper(context);
        long userId = prefs.getUserId();
        if (userId < 0) {
            return;
        }

        JobDao jobDao = (JobDao) Daos.get(Job.class);
        List<Job> jobs = null;
        try {
            QueryBuilder<Job, Long> builder = jobDao.queryBuilder();
            Where where = builder.where();
            where.and(
                    where.in("_id", jobIds),
                    where.eq("is_prototype", false)
            );
            jobs = jobDao.query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (jobs == null) {
            return;
        }

        // Jobs are keyed by display_id, so two jobs sharing a display_id produce one notification.
        Map<String, JobNotification> notifications = new HashMap<String, JobNotification>(jobIds.size());
        for (Job job : jobs) {
            notifications.put(job.display_id, new JobNotification(job));
        }

        Notifier.notifyUnseenJobs(notifications, getContext());
    }

}
