/*
 * Downloads jobs from the server and brings the local database in line with them. fetch gathers
 * ids from SyncQueue plus an optional job id, then either downloads the jobs one by one or the
 * whole jobs.json list, and passes the result through thumbnail download, saving, reapplying
 * pending local edits, deleting rows missing from the list and notifying about new jobs, in that
 * order. The deleteMissing field is shared state: fetch sets it by the path taken, and
 * fetchAttachments, saveJobs and fetch read it, so cleanup runs only on the full-list path.
 * saveJobs returns the ids JobWriter reports as created, which notifyNewJobs turns into a
 * notification.
 */
package com.drabelia.android.sync;

import android.content.Context;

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

public class JobFetcher extends BaseFetcher {

    /** Condition to change on saving the objects
     * Used when downloading jobs.json,
     * but not when downloading individual jobs. */
    private boolean deleteMissing;
    /**
     * Id of a single job to fetch; 0 means none, as fetch only adds it when non-zero.
     */
    private long jobId;

    /**
     * Full-sync constructor; deleteMissing starts true, but fetch sets it again from the path it
     * takes.
     */
    public JobFetcher(Context context, SyncEvents eventBus) {
        super(context, eventBus);
        jobId = 0;
        deleteMissing = true; // will check the remote and delete locals that are no longer on remote
    }

    /**
     * With a job id, deleteMissing starts false; fetch still switches to the full list, and sets
     * it true, when more than ten ids are queued.
     */
    public JobFetcher(Context context, SyncEvents eventBus, long jobId) {
        super(context, eventBus);
        deleteMissing = false;
        this.jobId = jobId;
    }

    @Override
    public void fetch(float startPercent, float endPercent) throws SQLException {
        // Get the stored jobs ids, as well as the jobs to
        // update ids from SyncQueue. If jobId is given as an
        // argument, it will be fetched as well if not already in the set.
        Set<Long> idsToGet = SyncQueue.getJobsToUpdate();
        if (jobId != 0) {
            idsToGet.add(jobId);
        }
        ConditionalLog.i(TAG, "Items to get: %s", idsToGet.toString());

        List<Job> remoteJobs;
        // If a job id was given and at most 10 jobs are queued,
        // download them individually.
        // Else, download all jobs.json in one go.
        if (jobId != 0 && idsToGet.size() <= 10) {
            // Example: jobId 5 with queued ids 1 and 2 gives three ids, so each is fetched alone;
            // with jobId 0 the full list is fetched even for a single queued id.
            ConditionalLog.i(TAG, "Downloading individual jobs");
            deleteMissing = false; // we aren't checking remote to delete local
            remoteJobs = new ArrayList<>();
            for (Long id : idsToGet) {
                try {
                    Response response = VworkServiceInstance.get().getJob(id, getPrefs().getAccessToken());
                    // A cached response is treated as unchanged: the job is not saved again and
                    // its id is not queued again here.
                    if (VworkServiceInstance.responseIsFromCache(response)) {
                        ConditionalLog.i(TAG, "Cached response for %d", id);
                        continue;
                    }
                    remoteJobs.add(VworkServiceInstance.getConvertedBody(response, Job.class));
                } catch (RetrofitError e) {
                    // For an HTTP error the id is recorded and the loop moves on. Any other error
                    // queues all the ids again, as the jobs fetched so far are not saved, and
                    // rethrows. For example, with ids tried in the order 1, 2, 3 and a failure on
                    // 2, all three are queued again.
                    if (e.getKind() == RetrofitError.Kind.HTTP) {
                        ConditionalLog.i(TAG, "Error response %d", id);
                        CrashlyticsNetworkException crashlyticsNetworkException = new CrashlyticsNetworkException(e);
                        FirebaseCrashlytics.getInstance().recordException(crashlyticsNetworkException);
                    } else {
                        // if something else happened, like the device isn't online
                        // then save state
                        SyncQueue.addJobsToUpdate(idsToGet);
                        throw e;
                    }
                }
            }
        } else {
            ConditionalLog.i(TAG, "Using jobs.json instead of individual ids");
            deleteMissing = true; // we are checking remote to delete local
            // An error thrown by this call is not caught here, so it leaves fetch without the
            // addJobsToUpdate call used on the per-job path.
            Response response = VworkServiceInstance.get().getJobs(getPrefs().getAccessToken());
            // Returning on a cached list skips all saving and deletion, so no local job is removed
            // on the basis of cached data.
            if (VworkServiceInstance.responseIsFromCache(response)) return;
            remoteJobs = (List<Job>) VworkServiceInstance.getConvertedBody(response, Job.jobsArray);
        }

        // Only the full-list path can give null here, since the per-job path starts from an empty
        // list.
        if (remoteJobs == null) return;

        Set<Long> newJobIds = new HashSet<>();

        // Reads deleteMissing as set above to decide whether thumbnail files outside this list are
        // removed.
        fetchAttachments(remoteJobs);
        newJobIds.addAll(saveJobs(remoteJobs));
        // Runs after saveJobs so pending local step and custom field changes override the values
        // just written from the server.
        integrateLocalChanges();
        // A per-job list holds only a few jobs, so deleting against it would make every other
        // local job look removed.
        if (deleteMissing) {
            deleteOldJobs(remoteJobs);
        }

        /** Send new jobs to make notification */
        notifyNewJobs(newJobIds);
    }

    /**
     * For every image field in a job's custom fields and its hazards' custom fields, records an
     * identifier and downloads a thumbnail when none is on disk. Errors are printed and that field
     * is skipped, so one failed download does not stop the others; because of the existence check,
     * a thumbnail still missing from disk is requested again on a later fetch.
     */
    private void fetchAttachments(List<Job> remoteJobs) {
        CustomFieldFileManager fileManager = new CustomFieldFileManager();

        // keep track of attachment ids so we delete only those that
        // are not on remote anymore
        Set<String> allowedFields = new HashSet<>();

        for (Job job : remoteJobs) {
            Collection<CustomField> fields = job.getCustom_fields();
            for (CustomField field : fields) {
                // If field isn't of type "image"
                if (!"image".equals(field.type)) continue;
                // else if, it is of type "image":

                if (field.attachment_id != null) {
                    // Example: field id 12 with attachment 34 gives "12_34"; an attachment id of 0
                    // still adds "12_0", because only null is excluded here.
                    String identifier = String.format("%d_%d", field.id, field.attachment_id);
                    allowedFields.add(identifier);
                }

                // Zero is treated like no attachment, so nothing is downloaded for it.
                if (field.attachment_id == null || field.attachment_id == 0) continue;

                File fieldFile = fileManager.getFileForWriting(field, "thumb");

                // If thumbnail exists, skip it
                if (fieldFile != null && fieldFile.exists()) {
                    ConditionalLog.i(TAG, String.format("   Skipping thumbnail for %d_%d. File exists: %b",
                            field.id, field.attachment_id, fieldFile.exists()));
                    continue;
                }

                ConditionalLog.i(TAG, String.format("Downloading thumbnail for %d_%d",
                        field.id, field.attachment_id));
                Response attachmentResponse;
                try {
                    attachmentResponse = VworkServiceInstance.get().getAttachment(
                            field.attachment_id, "thumbnail", getPrefs().getAccessToken());
                    try {
                        HttpUtil.copyBodyToFile(attachmentResponse, fieldFile);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (job.hazards != null && job.hazards.size() > 0) {
                for (Hazard hazard : job.hazards) {
                    for (CustomField field : hazard.customFields) {
                        // If field isn't "image" type
                        if (!"image".equals(field.type)) continue;
                        // else if, it is of type "image":

                        if (field.attachment_id != null) {
                            String identifier = String.format("%d_%d", field.id, field.attachment_id);
                            allowedFields.add(identifier);
                        }
                        if (field.attachment_id == null || field.attachment_id == 0) continue;

                        File fieldFile = fileManager.getFileForWriting(field, "thumb");

                        // If thumbnail exists, skip it
                        if (fieldFile != null && fieldFile.exists()) {
                            ConditionalLog.i(TAG, String.format("   Skipping thumbnail for %d_%d. File exists: %b",
                                    field.id, field.attachment_id, fieldFile.exists()));
                            continue;
                        }

                        ConditionalLog.i(TAG, String.format("Downloading thumbnail for %d_%d",
                                field.id, field.attachment_id));
                        Response attachmentResponse;
                        try {
                            attachmentResponse = VworkServiceInstance.get().getAttachment(
                                    field.attachment_id, "thumbnail", getPrefs().getAccessToken());
                            try {
                                HttpUtil.copyBodyToFile(attachmentResponse, fieldFile);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        } catch (RetrofitError e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // allowedFields holds only the fields of the jobs in this call, so it is a full record
        // only when the whole list was downloaded.
        if (deleteMissing) {
            fileManager.deleteUnwantedFields(allowedFields);
            fileManager.deleteTmpFiles();
        }
    }

    /**
     * Reapplies local changes over the fetched data: pending step
     * completions and uncompletions from StepCompletion, a consistency
     * check of the steps of the affected jobs, and pending custom field
     * values from CustomFieldUpdate.
     * @throws SQLException if can't save completing step
     */
    private void integrateLocalChanges() throws SQLException {
        // Completion rows are read but not deleted here, so each one is applied again on every
        // fetch while it stays in the table.
        Collection<StepCompletion> completions = Daos.get(StepCompletion.class).queryForAll();
        HashSet<Long> affectedJobIds = new HashSet<>();

        ConditionalLog.i(TAG, "Integrating " + completions.size() + " local changes:");
        for (StepCompletion completion : completions) {
            Step step = Daos.get(Step.class).queryForId(completion.step_id);
            // A step no longer in the database is skipped and does not mark its job for the check
            // below.
            if (step == null) continue;
            // Action 0 sets the stored completion time; any other action value clears it.
            if (completion.action == 0) {
                step.completed_at = completion.completed_at;
                Daos.get(Step.class).update(step);
                affectedJobIds.add(completion.job_id);
                ConditionalLog.i(TAG, "  completed step " + completion.step_id);
                VWLog.logToCrashlytics(String.format(
                        "Integrating: Need to complete job %d -> step %d, completed_at %s.",
                        completion.job_id, completion.step_id, completion.completed_at));
            } else {
                step.completed_at = null;
                Daos.get(Step.class).update(step);
                affectedJobIds.add(completion.job_id);
                ConditionalLog.i(TAG, "  uncompleted step " + completion.step_id);
                VWLog.logToCrashlytics(String.format(
                        "Integrating: Need to uncomplete job %d -> step %d.",
                        completion.job_id, completion.step_id));
            }
        }

        ConditionalLog.i(TAG, "Checking " + affectedJobIds.size() + " jobs for step consistency:");
        // Within each affected job, once an incomplete step is seen every later completed step is
        // cleared, because lastIncomplete never resets. Example: steps done, open, done become
        // done, open, open; open, done, done become all open. The order of job.steps decides the
        // result.
        for (long id : affectedJobIds) {
            Job job = Daos.get(Job.class).queryForId(id);
            boolean foundProblem = false;
            boolean lastIncomplete = false;
            for (Step step : job.steps) {
                if (!step.isCompleted())
                    lastIncomplete = true;

                if (step.isCompleted() && lastIncomplete) {
                    ConditionalLog.i(TAG, "  Complete step found, but a previous step is incomplete. fixing...");
                    foundProblem = true;
                    step.completed_at = null;
                    Daos.get(Step.class).update(step);
                }
            }
            ConditionalLog.i(TAG, (foundProblem ? "  Problem" : "  No problem") + " found and fixed with job " + id);
        }


        // Reapply pending custom field updates over the fetched values
        Collection<CustomFieldUpdate> toSave = Daos.get(CustomFieldUpdate.class).queryForAll();
        for (CustomFieldUpdate cfu : toSave) {
            CustomField field = Daos.get(CustomField.class).queryForId(cfu.cf_id);
            // A pending update whose field no longer exists is skipped; update rows are not
            // deleted here either.
            if (field == null) continue;

            String oldValue = field.value;
            String newValue = cfu.value;

            field.value = cfu.value;
            // multiple_values is replaced along with value, so a null in the pending update
            // overwrites the fetched one.
            field.multiple_values = cfu.multiple_values;

            Daos.get(CustomField.class).update(field);

            ConditionalLog.i(TAG, "Updated custom field with value from pending update: id=%d %s -> %s", cfu.cf_id, oldValue, newValue);
        }
    }

    /**
     * Writes each fetched job through JobWriter and returns the ids it reports as created,
     * prototypes included; notifyNewJobs filters prototypes out later. Created and updated
     * non-prototype jobs get bus events.
     */
    private Set<Long> saveJobs(List<Job> jobs) {
        Set<Long> newJobIds = new HashSet<>();
        for (Job job : jobs) {
            Job oldJob = null;
            try {
                // If this lookup fails the error is logged and the job is still written, with null
                // passed to copyLocalState.
                oldJob = Daos.get(Job.class).queryForSameId(job);
            } catch (SQLException e) {
                e.printStackTrace();
                ConditionalLog.e(TAG, "Caught exception while syncing jobs: ", e);
                SyncLogger.log(getPrefs().isSyncLoggingEnabled(), "Caught exception while syncing jobs:", e);
            }
            // Must run before updateOrSaveJob so the state copied from the stored row is part of
            // what is written.
            job.copyLocalState(oldJob);
            JobWriter.CreateOrUpdateResult result = JobWriter.updateOrSaveJob(job, getContext());
            if (result == JobWriter.CreateOrUpdateResult.CREATED) {
                if (!job.is_prototype) App.bus().post(new JobCreatedEvent(job));
                newJobIds.add(job._id);
            } else if (result == JobWriter.CreateOrUpdateResult.UPDATED &&
                    !job.is_prototype) {
                App.bus().post(new JobUpdatedEvent(job));
            }

        }

        // Only on the full-list path: a line item with no remote_id is deleted unless some
        // LineItemUpdate has its id as local_id, and every invoice with no remoteId is deleted. A
        // database error here is printed and the fetch goes on.
        if (deleteMissing) { // If downloading jobs.json
            // Save or delete line items
            try {
                QueryBuilder<LineItem, Long> lineBuilder = Daos.get(LineItem.class).queryBuilder();
                Where where = lineBuilder.where();
                where.isNull("remote_id");
                List<LineItem> itemsWithoutRemote = Daos.get(LineItem.class).query(lineBuilder.prepare());
                for (LineItem item : itemsWithoutRemote) {
                    QueryBuilder<LineItemUpdate, Long> lineUpdateBuilder = Daos.get(LineItemUpdate.class).queryBuilder();
                    lineUpdateBuilder.where().eq("local_id", item.id);
                    if (lineUpdateBuilder.countOf() == 0) {
                        ConditionalLog.i(TAG, "Local-only line item without pending update found, deleting.");
                        Daos.get(LineItem.class).delete(item);
                    } else {
                        ConditionalLog.i(TAG, "Local-only line item WITH pending update found, saving.");
                    }
                }
                DeleteBuilder<Invoice, Long> deleter = Daos.get(Invoice.class).deleteBuilder();
                deleter.where().isNull("remoteId");
                Daos.get(Invoice.class).delete(deleter.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return newJobIds;
    }

    /**
     * Collects the ids present in the downloaded list and deletes jobs, steps, proofs of delivery,
     * hazards, hazard fields, notes and field conditions whose ids are not among them. A job whose
     * notes, conditions or hazards list is null adds no ids of that kind, so its stored rows of
     * that kind are removed.
     */
    private void deleteOldJobs(List<Job> jobs) throws SQLException {
        Set<Long> allowedJobIds = new HashSet<>();
        Set<Long> allowedStepIds = new HashSet<>();
        Set<Long> allowedFieldIds = new HashSet<>();
        Set<String> allowedHazardIds = new HashSet<>();
        Set<String> allowedHazardFieldIds = new HashSet<>();
        Set<Long> allowedHazardCustomFieldIds = new HashSet<>();
        Set<Long> allowedHazardSignatureIds = new HashSet<>();
        Set<String> allowedNoteIds = new HashSet<>();
        Set<String> allowedFieldConditionIds = new HashSet<>();
        Set<String> allowedProofUrls = new HashSet<>();

        for (Job job : jobs) {
            allowedJobIds.add(job._id);

            for (Step step : job.steps) {
                // Steps are matched on remote_id, not their local key.
                allowedStepIds.add(step.remote_id);
            }

            for (CustomField field : job.getCustom_fields()) {
                allowedFieldIds.add(field.id);
            }

            if (job.notes != null) {
                for (JobNote note : job.notes) {
                    allowedNoteIds.add(note.uuid);
                }
            }

            if (job.conditions != null) {
                for (CustomFieldCondition condition : job.conditions) {
                    allowedFieldConditionIds.add(condition.id.toString());
                }
            }

            if (job.hazards != null) {
                for (Hazard h : job.hazards) {
                    allowedHazardIds.add(h.uuid);
                    for (HazardField hf : h.fields) {
                        allowedHazardFieldIds.add(hf.uuid);
                    }
                    for (CustomField htcf : h.customFields) {
                        allowedHazardCustomFieldIds.add(htcf.id);
                    }
                }
            }

            if (job.hazard_signatures != null) {
                for (HazardSignature hazardSignature : job.hazard_signatures) {
                    allowedHazardSignatureIds.add(hazardSignature.id);
                }
            }
        }

        // Delete old jobs
        JobDao jobDao = (JobDao) Daos.get(Job.class);
        QueryBuilder<Job, Long> queryBuilder = jobDao.queryBuilder();
        // Selects only the ids of non-prototype jobs missing from the list, for the events and
        // file cleanup below.
        queryBuilder.where().notIn("_id", allowedJobIds)
                .and().eq("is_prototype", false);
        queryBuilder.selectColumns("_id");
        GenericRawResults<Object[]> firstRawResults = jobDao.queryRaw(
                queryBuilder.prepare().getStatement(),
                new DataType[]{DataType.LONG});
        CustomFieldFileManager fm = new CustomFieldFileManager();
        for (Object[] raw : firstRawResults.getResults()) {
            // This loop must run before the delete below, as queryForId needs the job row to still
            // exist to reach its field files.
            long jobId = (long) raw[0];
            App.bus().post(new JobDeletedEvent(jobId));
            Job resultJob = Daos.get(Job.class).queryForId(jobId);
            for (CustomField field : resultJob.getCustom_fields()) {
                fm.deleteAllFiles(field);
            }
        }
        ConditionalLog.i(TAG, "Allowed job IDs: " + allowedJobIds);
        DeleteBuilder<Job, Long> jobDeleteBuilder = Daos.get(Job.class).deleteBuilder();
        Where<Job, Long> jobWhere = jobDeleteBuilder.where();
        // This delete has no is_prototype condition, so prototype jobs missing from the list are
        // removed too, without a JobDeletedEvent.
        jobWhere.not().in("_id", allowedJobIds);

        Daos.get(Job.class).delete(jobDeleteBuilder.prepare());

        // Delete old steps
        DeleteBuilder<Step, Long> stepDeleteBuilder = Daos.get(Step.class).deleteBuilder();
        Where<Step, Long> stepWhere = stepDeleteBuilder.where();
        // Steps of jobs still in the list stay, as their remote ids were collected above.
        stepWhere.not().in("remote_id", allowedStepIds);

        Daos.get(Step.class).delete(stepDeleteBuilder.prepare());

        // Delete Proof of Delivery
        DeleteBuilder<ProofOfDelivery, Long> proofBuilder = Daos.get(ProofOfDelivery.class).deleteBuilder();
        Where<ProofOfDelivery, Long> proofWhere = proofBuilder.where();
        // Proofs are matched by the job they belong to, so they go with their job.
        proofWhere.not().in("job_id", allowedJobIds);
        Daos.get(ProofOfDelivery.class).delete(proofBuilder.prepare());

        // Delete Hazards
        DeleteBuilder<Hazard, String> hazardBuilder = Daos.getStringId(Hazard.class).deleteBuilder();
        Where<Hazard, String> hazardWhere = hazardBuilder.where();
        // Prototype hazards, and below prototype hazard fields, are kept whatever their uuid; only
        // non-prototype rows missing from the list are deleted.
        hazardWhere.and(
                hazardWhere.eq("is_prototype", false),
                hazardWhere.notIn("uuid", allowedHazardIds)
        );
        Daos.get(Hazard.class).delete(hazardBuilder.prepare());
        hazardWhere.reset();

        // Delete HazardFields
        DeleteBuilder<HazardField, String> hazardFieldBuilder = Daos.getStringId(HazardField.class).deleteBuilder();
        Where<HazardField, String> hazardFieldWhere = hazardFieldBuilder.where();
        hazardFieldWhere.and(
                hazardFieldWhere.eq("is_prototype", false),
                hazardFieldWhere.notIn("uuid", allowedHazardFieldIds)
        );
        Daos.get(HazardField.class).delete(hazardFieldBuilder.prepare());

        // Delete JobNotes
        DeleteBuilder<JobNote, String> noteBuilder = Daos.getStringId(JobNote.class).deleteBuilder();
        Where<JobNote, String> noteWhere = noteBuilder.where();
        noteWhere.not().in("uuid", allowedNoteIds);
        Daos.get(JobNote.class).delete(noteBuilder.prepare());

        // Delete CustomFieldConditions
        DeleteBuilder<CustomFieldCondition, String> conditionBuilder = Daos.getStringId(CustomFieldCondition.class).deleteBuilder();
        Where<CustomFieldCondition, String> conditionWhere = conditionBuilder.where();
        conditionWhere.not().in("id", allowedFieldConditionIds);
        Daos.get(CustomFieldCondition.class).delete(conditionBuilder.prepare());
    }

    /**
     * Shows a notification for the newly created non-prototype jobs, keyed by display_id, so two
     * jobs sharing a display_id give one entry and the later one wins. Nothing is shown when the
     * stored user id is negative or the query fails.
     */
    private void notifyNewJobs(Set<Long> newIds) {
        PrefsHelper prefs = new PrefsHelper(getContext());
        if (prefs.getUserId() < 0) return;
        JobDao jobDao = (JobDao) Daos.get(Job.class);
        QueryBuilder<Job, Long> builder = jobDao.queryBuilder();
        Where<Job, Long> where = builder.where();
        List<Job> jobs = null;
        try {
            where.and(
                    where.in("_id", newIds),
                    where.eq("is_prototype", false));
            jobs = jobDao.query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (jobs == null) return;
        Map<String, JobNotification> map = new HashMap<>(newIds.size());
        for (Job job : jobs) {
            map.put(job.display_id, new JobNotification(job));
        }
        Notifier.notifyUnseenJobs(map, getContext());
    }
}
