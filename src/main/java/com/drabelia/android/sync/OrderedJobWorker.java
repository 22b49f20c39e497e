/*
 * Uploads locally queued offline changes to the server as a WorkManager worker: job edits, job
 * events, notes, step completions, custom and image field values, shift state, hazards, hazard
 * signatures and invoices. doWork reads every pending row from each table listed in models and
 * merges them into one list sorted by update time. It then passes each row to a type-specific send
 * method. Each send method makes its REST call first and only then deletes the queued row and
 * writes a SyncActivityEntry, so a network failure before deletion leaves the row in its table.
 * Failures on one update are logged and the loop moves on to the next, with some failures dropping
 * the update through cleanup. The static getOneTimeWorkRequest overloads build the requests that
 * schedule this worker.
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
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.AbstractUpdate;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldUpdate;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardCustomFieldUpdate;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardFieldUpdate;
import com.drabelia.android.model.HazardSignatureUpdate;
import com.drabelia.android.model.HazardUpdate;
import com.drabelia.android.model.ImageCustomFieldUpdate;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.InvoiceUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobEvent;
import com.drabelia.android.model.JobNoteUpdate;
import com.drabelia.android.model.JobUpdate;
import com.drabelia.android.model.ShiftStateUpdate;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.wrapper.DeviceTime;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.events.InvoiceNotUpdatedEvent;
import com.drabelia.android.ui.events.InvoiceUpdatedEvent;
import com.drabelia.android.util.VWLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class OrderedJobWorker extends BaseWorker {

    /**
     * The update tables drained on each run, read by both doWork and getPipeBlockingUpdate. A new
     * update type needs an entry here plus a branch in doWork's dispatch and in cleanup. Without
     * the entry its rows are never read; without the doWork branch they reach the
     * IllegalStateException branch.
     */
    public static final Class[] models = {
        JobUpdate.class,
        JobEvent.class,
        JobNoteUpdate.class,
        StepCompletion.class,
        CustomFieldUpdate.class,
        ImageCustomFieldUpdate.class,
        ShiftStateUpdate.class,
        HazardUpdate.class,
        HazardSignatureUpdate.class,
        InvoiceUpdate.class
    };

    public OrderedJobWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Passes -1 as the index, which the overload below treats as leaving workerIndex out of the
     * input data.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder) {
        return getOneTimeWorkRequest(builder, -1);
    }

    /**
     * Adds workerIndex to the caller's builder only when it is zero or more, so the passed builder
     * is changed in place before it is built. No tag is set on this request, unlike the typed
     * overloads below.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder, int workerIndex) {
        if (workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }
        Data data = builder.build();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(OrderedJobWorker.class);
        return requestBuilder.setInputData(data).build();
    }

    /**
     * Builds input data for a sync run. syncType is always stored, while workerIndex, workerCount
     * and jobId are each stored only when non-negative, so a caller passes -1 to leave a key out.
     * Example: (type, 0, 3, -1) yields syncType, workerIndex=0 and workerCount=3 with no jobId.
     * The type's tag is added so WorkManager can find or cancel every request of that sync type by
     * tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType type, int workerIndex, int workerCount, long jobId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", type.getValue());
        if (workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }
        if (workerCount >= 0) {
            builder.putInt("workerCount", workerCount);
        }
        if (jobId >= 0) {
            builder.putLong("jobId", jobId);
        }

        Data data = builder.build();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(OrderedJobWorker.class);
        requestBuilder.setInputData(data);
        requestBuilder.addTag(type.getTag());
        return requestBuilder.build();
    }

    /**
     * Same shape as the sync overload but for a single send. The send type's value goes under the
     * same syncType key and its tag is added, with jobId kept only when non-negative.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SingleSendService2.SendType type, long jobId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", type.getValue());
        if (jobId >= 0) {
            builder.putLong("jobId", jobId);
        }

        Data data = builder.build();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(OrderedJobWorker.class);
        requestBuilder.setInputData(data);
        requestBuilder.addTag(type.getTag());
        return requestBuilder.build();
    }

    /**
     * Runs one pass over every queued update in the order they were made. It returns success once
     * the loop ends, even when individual updates failed and stayed queued, so WorkManager does
     * not retry this request and those rows wait for a later run.
     */
    @NonNull
    @Override
    public Result doWork() {
        sendProgressEvent(getInputData(), true);

        List<AbstractUpdate> updates = new ArrayList<AbstractUpdate>();

        // A table that fails to query is logged and skipped, so the run continues with the
        // remaining types.
        for (Class model : models) {
            try {
                updates.addAll(Daos.get(model).queryForAll());
            } catch (SQLException e) {
                VWLog.logToCrashlytics(String.format("Exception getting dao %s", e));
            }
        }
        // One ordering across all types, so an update made at time 5 is sent before one made at
        // time 7 whatever their classes. Collections.sort is stable, so updates with equal times
        // keep their order from the models array and from each table's query.
        Collections.sort(updates, new Comparator<AbstractUpdate>() {
            @Override
            public int compare(AbstractUpdate update1, AbstractUpdate update2) {
                return update1.getUpdateTime().compareTo(update2.getUpdateTime()); //oldest first
            }
        });

        // The full pending list is written both to the Crashlytics log and to the conditional log,
        // using each update's toString.
        VWLog.logToCrashlytics(String.format("Pending updates: %s", String.valueOf(updates)));
        ConditionalLog.i(TAG, String.format("Pending updates: %s", String.valueOf(updates)));

        // An index loop rather than for-each, because sendCustomFieldUpdate needs the current
        // position to look at later entries in the same list.
        for (int ii = 0; ii < updates.size(); ii++) {
            AbstractUpdate update = updates.get(ii);
            ConditionalLog.i("OrderedJobUpdateSender", "Sending %s created at %s", update.getClass().getSimpleName(), update.update_time);
            try {
                // Dispatch by runtime type; each send method deletes its own row after success. A
                // class that passes more than one instanceof test goes to the first matching
                // branch.
                if (update instanceof JobUpdate) {
                    sendJobUpdate((JobUpdate) update);
                } else if (update instanceof JobNoteUpdate) {
                    sendJobNoteUpdate((JobNoteUpdate) update);
                } else if (update instanceof JobEvent) {
                    sendJobEvent((JobEvent) update);
                } else if (update instanceof StepCompletion) {
                    sendStepUpdate((StepCompletion) update);
                } else if (update instanceof CustomFieldUpdate) {
                    sendCustomFieldUpdate((CustomFieldUpdate) update, updates, ii);
                } else if (update instanceof ImageCustomFieldUpdate) {
                    sendImageFieldUpdate((ImageCustomFieldUpdate) update);
                } else if (update instanceof HazardSignatureUpdate) {
                    sendHazardSignatureUpdate((HazardSignatureUpdate) update);
                } else if (update instanceof ShiftStateUpdate) {
                    sendShiftEvent((ShiftStateUpdate) update);
                } else if (update instanceof HazardUpdate) {
                    sendHazardUpdate((HazardUpdate) update);
                } else if (update instanceof InvoiceUpdate) {
                    sendInvoiceUpdate((InvoiceUpdate) update);
                } else {
                    // Any AbstractUpdate subclass without a branch above is logged and rejected
                    // here.
                    VWLog.logToCrashlytics(String.format("OrderedJobUpdateSendersen.send IllegalStateException %s", update));
                    throw new IllegalStateException();
                }
            } catch (RetrofitError e) {
                // Every network failure is recorded to Crashlytics, wrapped in
                // CrashlyticsNetworkException, before deciding whether to drop the update.
                FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                // When HttpUtil.is404or422or400 accepts the error, the update is removed through
                // cleanup so it is not resent on every run; a failure while removing it is only
                // logged. Any other error leaves the row queued and the loop carries on with the
                // next update.
                if (HttpUtil.is404or422or400(e)) {
                    try {
                        cleanup(update);
                    } catch (Exception e_) {
                        VWLog.logToCrashlytics(String.format("Exception sending update %s", update));
                    }
                } else {
                    VWLog.logToCrashlytics(String.format("Exception sending update %s", update));
                }
            } catch (SQLException e) {
                // A database failure while sending also drops the update through cleanup, and any
                // exception from that cleanup is ignored.
                VWLog.logToCrashlytics(String.format("Exception persisting update %s", update));
                try {
                    cleanup(update);
                } catch (Exception e_) {
                }
            }
        }

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }

    /**
     * Collapses repeated edits of one field. If any later entry in the sorted list is a
     * CustomFieldUpdate for the same job_id and cf_id, this one is deleted unsent and only the
     * newest is sent when the loop reaches it. Example: A (job 7, field 3, t=1), B (job 8, field
     * 3, t=2), C (job 7, field 3, t=3): A is deleted because C matches, while B and C are sent.
     * The deleted entry stays in the in-memory list, but doWork never revisits earlier positions.
     */
    private void sendCustomFieldUpdate(CustomFieldUpdate update, List<AbstractUpdate> updates, int position) throws RetrofitError, SQLException {
        ConditionalLog.i("OrderedJobUpdateSender", "Sending %s created at %s", update.getClass().getSimpleName(), update.update_time);
        boolean send = true;
        for (int ii = position + 1; ii < updates.size(); ii++) {
            AbstractUpdate update_ = updates.get(ii);
            if (update_ instanceof CustomFieldUpdate) {
                CustomFieldUpdate otherUpdate = (CustomFieldUpdate) update_;
                // Both ids are unboxed with longValue and compared by value, so job_id and cf_id
                // must be non-null on both updates.
                if (update.job_id.longValue() == otherUpdate.job_id.longValue() && update.cf_id.longValue() == otherUpdate.cf_id.longValue()) {
                    //there are later updates on this custom field, we resolve by just doing the last update.
                    deleteCustomFieldUpdate(update);
                    send = false;
                    break;
                }
            }
        }
        if (send) {
            sendCustomFieldUpdate(update);
        }
    }

    /**
     * Sends the field's body to the job's custom field endpoint. The row is deleted and the
     * activity entry written only after putCustomFieldUpdate returns, so a RetrofitError leaves
     * the row in place.
     */
    private void sendCustomFieldUpdate(CustomFieldUpdate update) throws SQLException, RetrofitError {
        VworkServiceInstance
                .get()
                .putCustomFieldUpdate(update.job_id, update.getUpdateBody(), getPrefs().getAccessToken());
        Daos.get(CustomFieldUpdate.class).delete(update);
        getSyncActivityDao()
                .create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                        getContext().getString(R.string.sync_activity_sent_field_update), null, null));
    }

    /**
     * Returns the oldest queued update of any listed type, or null when every table is empty or
     * could not be read. It repeats doWork's query and sort, so it gives the entry doWork would
     * try first.
     */
    public AbstractUpdate getPipeBlockingUpdate() {
        List<AbstractUpdate> updates = new ArrayList<AbstractUpdate>();
        for (Class model : models) {
            try {
                updates.addAll(Daos.get(model).queryForAll());
            } catch (SQLException e) {
                ConditionalLog.i(TAG, "Couldn't find an update on the stack....");
            }
        }
        Collections.sort(updates, new Comparator<AbstractUpdate>() {
            @Override
            public int compare(AbstractUpdate update1, AbstractUpdate update2) {
                return update1.getUpdateTime().compareTo(update2.getUpdateTime()); //oldest first
            }
        });
        if (updates.size() == 0) {
            return null;
        }
        return updates.get(0);
    }

    /**
     * Sends the note inside job.notes_attributes as a job update. The local job's notes are then
     * replaced by the notes in the server's response, so the stored list matches the server's
     * after creates, edits and deletes.
     */
    private void sendJobNoteUpdate(JobNoteUpdate update) throws SQLException {
        Response r =
                VworkServiceInstance
                        .get()
                        .putJobUpdate(update.jobId, JsonWrapper.doubleWrapInList("job", "notes_attributes", update), getPrefs().getAccessToken());
        Job job = VworkServiceInstance.getConvertedBody(r, Job.class);
        // Expects the job with update.jobId to be stored locally, since its notes field is set
        // directly.
        Job localJob = Daos.get(Job.class).queryForId(update.jobId);
        localJob.notes = job.notes;
        Daos.get(Job.class).update(localJob);
        // The activity text follows the note's state. No remote_id means a new note, and _destroy
        // true means a deletion. Anything else, including a null _destroy, counts as an edit.
        if (update.remote_id == null) {
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                    getContext().getString(R.string.sync_activity_note_created), null, null));
        } else if (update._destroy != null && update._destroy) {
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_GENERIC, true,
                    getContext().getString(R.string.sync_activity_note_deleted), null, null));
        } else {
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                    getContext().getString(R.string.sync_activity_note_updated), null, null));
        }
        // The queued note is removed only after both the server call and the local job update have
        // succeeded.
        Daos.get(JobNoteUpdate.class).delete(update);
    }

    /**
     * Unlike the other senders, this one handles its own RetrofitError, so doWork's network
     * handling never sees invoice failures. It logs, posts InvoiceNotUpdatedEvent on the app bus,
     * and drops the update for errors accepted by HttpUtil.is404or422or400; other errors leave it
     * queued.
     */
    private void sendInvoiceUpdate(InvoiceUpdate update) throws SQLException, RetrofitError {
        try {
            // The server's answer is read from the "invoice" key of the response and cast to
            // Invoice.
            Invoice newInvoiceData = (Invoice) VworkServiceInstance.getResponseObject(
                    VworkServiceInstance.get().putInvoice(update.job_id, update.getUpdateBody(), getPrefs().getAccessToken()),
                    Invoice.class, "invoice"
            );
            // The local invoice is found by the remoteId the server returned, taking the first
            // match, so at least one stored invoice must carry that remoteId.
            Invoice invoice = Daos.get(Invoice.class).queryForEq("remoteId", newInvoiceData.remoteId).get(0);
            invoice.updateFieldsFrom(newInvoiceData);
            // InvoiceUpdatedEvent is posted with the local invoice after its fields were copied
            // from the server's data, and before the queued update is removed.
            App.bus().post(new InvoiceUpdatedEvent(invoice));
            // update.cleanup() runs before the row is deleted, the same order cleanup below uses
            // for invoices.
            update.cleanup();
            Daos.get(InvoiceUpdate.class).delete(update);
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                    getContext().getString(R.string.sync_activity_sent_invoice_update), null, null));
        } catch (RetrofitError e) {
            VWLog.logToCrashlytics(String.format("Error sending invoice update %s", update));
            App.bus().post(new InvoiceNotUpdatedEvent(update));
            if (HttpUtil.is404or422or400(e)) {
                // the server rejected the update, so drop it if it is still queued
                try {
                    // Re-reads the invoice update table to check that this update is still queued.
                    // On a match by id it is cleaned up, deleted and recorded as removed with the
                    // error attached, then the method returns; if no row matches nothing is
                    // deleted.
                    List<AbstractUpdate> updates = new ArrayList<AbstractUpdate>();
                    updates.addAll(Daos.get(InvoiceUpdate.class).queryForAll());
                    for (int ii = 0; ii < updates.size(); ii++) {
                        AbstractUpdate update_ = updates.get(ii);
                        if (update_.id == update.id) {
                            update.cleanup();
                            Daos.get(InvoiceUpdate.class).delete(update);

                            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_FROM_SERVER_DELETE, true,
                                    getContext().getString(R.string.sync_activity_removed_failed_invoice_update), null, e));
                            return;
                        }
                    }
                } catch (SQLException e_) {
                    // A database error here is only printed, and the update stays queued.
                    e_.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a hazard, with its field and custom field updates, nested under
     * job.hazards_attributes. After a create it copies the server-assigned ids onto local rows,
     * then deletes the sent rows.
     */
    private void sendHazardUpdate(HazardUpdate update) throws SQLException {
        // Re-reads the row through its DAO, because an earlier hazard create in this same run may
        // have written a server hazardId into it with raw SQL after doWork loaded it. Example: two
        // queued updates share a uuid; the first creates hazard 55 and sets hazardId 55 on both
        // rows, so the second goes out with hazardId 55 and skips the id copy after its call.
        Daos.get(HazardUpdate.class).refresh(update);
        if (update.fields == null || update.fields.isEmpty()) {
            // an empty field list is sent as null
            update.fields = null;
        }
        // If the hazard has no server id yet, check whether a local copy already received one.

        boolean create = update.hazardId == null;

        // Covers a hazard whose local row, matched by uuid, already has a server _id although this
        // update was queued without one.
        if (create) {
            ConditionalLog.i(TAG, "HAZARDS: HazardId is null, checking to make sure this is a create...");

            Hazard hazard = Daos.getStringId(Hazard.class).queryForId(update.uuid);
            Long localId = (hazard == null) ? null : hazard._id;

            if (localId != null) {
                ConditionalLog.i(TAG, "HAZARDS: Found a missed ID, checking fields.");
                update.hazardId = localId;
                // Each field update takes the id of the local field with the same uuid; a field
                // update with no local row keeps its current hazardFieldId.
                if (update.fields != null) {
                    for (HazardFieldUpdate fieldUpdate : update.fields) {
                        HazardField field = Daos.getStringId(HazardField.class).queryForId(fieldUpdate.uuid);
                        Long fieldId = (field == null) ? null : field.id;
                        if (fieldId != null) {
                            ConditionalLog.i(TAG, "HAZARDS: updated a field ID");
                            fieldUpdate.hazardFieldId = fieldId;
                        }
                    }
                }

                if (update.customFields != null) {
                    for (HazardCustomFieldUpdate customFieldUpdate : update.customFields) {
                        // Each custom field entry is looked up by its current hazardCustomFieldId
                        // and set to the id of the CustomField found; when none is found the value
                        // is left as it was.
                        CustomField customField = Daos.get(CustomField.class).queryForId(customFieldUpdate.hazardCustomFieldId);
                        Long customFieldId = (customField == null) ? null : customField.id;
                        if (customFieldId != null) {
                            ConditionalLog.i(TAG, "HAZARDS: updated a custom field ID");
                            customFieldUpdate.hazardCustomFieldId = customFieldId;
                        }
                    }
                }
            }
        }

        // Decided after the lookup above, so only updates that still have no hazardId count as
        // creates and get ids copied back after the call.
        boolean send_create = (update.hazardId == null);

        // The PUT is made before any local row is written or deleted, so a RetrofitError here
        // reaches doWork before the stored hazard data has changed.
        Response r = VworkServiceInstance.get().putJobUpdate(
                update.jobId, JsonWrapper.doubleWrapInList("job", "hazards_attributes", update), getPrefs().getAccessToken());

        if (send_create) {
            ConditionalLog.i(TAG, "HAZARDS: Hazard was created, updating local ids.");
            Job job = VworkServiceInstance.getConvertedBody(r, Job.class);
            if (job != null) {
                // Copy the server-assigned ids onto the local hazard, its fields and the pending updates.
                Hazard localizedHazard = null;
                // The response's hazards are matched to this update by uuid; with no match, no
                // local ids change.
                for (Hazard remoteHazard : job.hazards) {
                    if (remoteHazard.uuid.equals(update.uuid)) {
                        localizedHazard = remoteHazard;
                        break;
                    }
                }

                if (localizedHazard != null) {
                    // Raw SQL writes the server id by uuid: first the hazard's _id, then hazardId
                    // on every queued hazard_updates row with that uuid, so later queued updates
                    // for the same hazard carry the server id. The row counts are only logged.
                    int numHazards = Daos.getStringId(Hazard.class).executeRaw("UPDATE hazards SET _id = ? WHERE uuid = ?",
                            String.valueOf(localizedHazard._id), localizedHazard.uuid);
                    ConditionalLog.i(TAG, "HAZARDS: %d hazards updated", numHazards);

                    int numUpdates = Daos.get(HazardUpdate.class).executeRaw("UPDATE hazard_updates SET hazardId = ? WHERE uuid = ?",
                            String.valueOf(localizedHazard._id), localizedHazard.uuid);
                    ConditionalLog.i(TAG, "HAZARDS: %d hazard_updates updated", numUpdates);

                    // For each field in the server's hazard, the same is done for hazard_fields.id
                    // and hazard_field_updates.hazardFieldId, matched by the field's uuid.
                    for (HazardField field : localizedHazard.fields) {
                        numHazards = Daos.getStringId(HazardField.class).executeRaw("UPDATE hazard_fields SET id = ? WHERE uuid = ?",
                                String.valueOf(field.id), field.uuid);
                        ConditionalLog.i(TAG, "HAZARDS: %d hazard_fields updated", numHazards);

                        numUpdates = Daos.get(HazardFieldUpdate.class).executeRaw("UPDATE hazard_field_updates SET hazardFieldId = ? WHERE uuid = ?",
                                String.valueOf(field.id), field.uuid);
                        ConditionalLog.i(TAG, "HAZARDS: %d hazard_field_updates updated", numUpdates);
                    }
                }
            }
        }

        // The activity entry is written before the sent rows are deleted. Field and custom field
        // updates are removed through their string-id DAOs before the hazard update itself.
        getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                        getContext().getString(R.string.sync_activity_updated_hazard), null, null)
        );
        if (update.fields != null) {
            Daos.getStringId(HazardFieldUpdate.class).delete(update.fields);
        }

        if (update.customFields != null) {
            Daos.getStringId(HazardCustomFieldUpdate.class).delete(update.customFields);
        }

        Daos.getStringId(HazardUpdate.class).delete(update);
    }

    /**
     * Removes a queued update without sending it, picking the DAO by runtime type. Note updates
     * use the string-id DAO, and invoice updates run their own cleanup before deletion. For a
     * HazardUpdate only its hazard_updates row is deleted here, not its field or custom field
     * rows. A type without a branch throws IllegalStateException; both callers in doWork catch it
     * as a generic Exception.
     */
    public void cleanup(AbstractUpdate update) throws SQLException {
        if (update instanceof JobUpdate) {
            Daos.get(JobUpdate.class).delete((JobUpdate) update);
        } else if (update instanceof JobNoteUpdate) {
            Daos.getStringId(JobNoteUpdate.class).delete((JobNoteUpdate) update);
        } else if (update instanceof JobEvent) {
            Daos.get(JobEvent.class).delete((JobEvent) update);
        } else if (update instanceof StepCompletion) {
            Daos.get(StepCompletion.class).delete((StepCompletion) update);
        } else if (update instanceof CustomFieldUpdate) {
            Daos.get(CustomFieldUpdate.class).delete((CustomFieldUpdate) update);
        } else if (update instanceof ImageCustomFieldUpdate) {
            Daos.get(ImageCustomFieldUpdate.class).delete((ImageCustomFieldUpdate) update);
        } else if (update instanceof ShiftStateUpdate) {
            Daos.get(ShiftStateUpdate.class).delete((ShiftStateUpdate) update);
        } else if (update instanceof HazardUpdate) {
            Daos.get(HazardUpdate.class).delete((HazardUpdate) update);
        } else if (update instanceof InvoiceUpdate) {
            InvoiceUpdate invoiceUpdate = (InvoiceUpdate) update;
            invoiceUpdate.cleanup();
            Daos.get(InvoiceUpdate.class).delete(invoiceUpdate);
        } else if (update instanceof HazardSignatureUpdate) {
            Daos.get(HazardSignatureUpdate.class).delete((HazardSignatureUpdate) update);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * An action of 0 sends a completion, and any other value sends an un-completion. The activity
     * text follows the same test and uses literal strings rather than resources.
     */
    private void sendStepUpdate(StepCompletion stepCompletion) throws SQLException {
        if (stepCompletion.action == 0) {
            VworkServiceInstance.get().putCompleteStep(stepCompletion.job_id, stepCompletion, getPrefs().getAccessToken());
        } else {
            VworkServiceInstance.get().putUncompleteStep(stepCompletion.job_id, stepCompletion, getPrefs().getAccessToken());
        }
        getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                stepCompletion.action == 0 ? "Completed step" : "Uncompleted step", null, null));
        Daos.get(StepCompletion.class).delete(stepCompletion);
    }

    /**
     * The job's remote_id is the path id and the whole update is wrapped under "job". The row is
     * deleted before the activity entry is created.
     */
    private void sendJobUpdate(JobUpdate update) throws SQLException {
        VworkServiceInstance.get()
                .putJobUpdate(update.remote_id, JsonWrapper.wrap("job", update), getPrefs().getAccessToken());
        Daos.get(JobUpdate.class).delete(update);
        getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                getContext().getString(R.string.sync_activity_rescheduled_job), null, null));
    }

    /**
     * The event goes in a one-element list under job.events. Only a type of "pause" is logged as a
     * pause; any other type, including null, is logged as an unpause.
     */
    private void sendJobEvent(JobEvent jobEvent) throws SQLException {
        VworkServiceInstance
                .get()
                .putJobUpdate(jobEvent.job_id, JsonWrapper.doubleWrapInList("job", "events", jobEvent), getPrefs().getAccessToken());
        Daos.get(JobEvent.class).delete(jobEvent);
        if ("pause".equals(jobEvent.type)) {
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                    getContext().getString(R.string.sync_activity_paused_job), null, null));
        } else {
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                    getContext().getString(R.string.sync_activity_unpaused_job), null, null));
        }
    }

    /**
     * The shift update is wrapped by DeviceTime under "shift" and posted. An action of "on" logs
     * shift-on, and any other action logs shift-off.
     */
    private void sendShiftEvent(ShiftStateUpdate update) throws SQLException {
        VworkServiceInstance.get()
                .postShiftUpdate(DeviceTime.wrap(update, "shift"), getPrefs().getAccessToken());
        Daos.get(ShiftStateUpdate.class).delete(update);
        if ("on".equals(update.getAction())) {
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                    getContext().getString(R.string.sync_activity_shift_on), null, null));
        } else {
            getSyncActivityDao().create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                    getContext().getString(R.string.sync_activity_shift_off), null, null));
        }
    }

    /**
     * Picks one of four upload endpoints. With mobile_effective_at set, the location variants also
     * send that time in ISO 8601 with accuracy, latitude and longitude. With hazard_uuid set, the
     * hazard variants attach the image to that hazard. A null file_name passes null in place of
     * the file.
     */
    private void sendImageFieldUpdate(ImageCustomFieldUpdate update) throws SQLException, RetrofitError {
        // When shouldSend is false no request is made, but the row is still deleted and the same
        // sent entry is recorded below, so the update is not tried again.
        if (update.shouldSend()) {
            if (update.mobile_effective_at != null) {
                if (update.hazard_uuid != null) {
                    VworkServiceInstance.get()
                            .putHazardImageCustomFieldWithLocation(
                                    update.job_id,
                                    update.hazard_uuid,
                                    update.file_name != null ? new TypedFile(update.mime_type, new File(update.file_name)) : null,
                                    update.cf_id,
                                    update.label,
                                    ISO8601Serializer.iso8601Date(update.mobile_effective_at),
                                    update.mobile_accuracy,
                                    update.mobile_lat,
                                    update.mobile_lng,
                                    getPrefs().getAccessToken());
                } else {
                    VworkServiceInstance.get()
                            .putImageCustomFieldWithLocation(
                                    update.job_id,
                                    update.file_name != null ? new TypedFile(update.mime_type, new File(update.file_name)) : null,
                                    update.cf_id,
                                    update.label,
                                    ISO8601Serializer.iso8601Date(update.mobile_effective_at),
                                    update.mobile_accuracy,
                                    update.mobile_lat,
                                    update.mobile_lng,
                                    getPrefs().getAccessToken());
                }
            } else {
                if (update.hazard_uuid != null) {
                    VworkServiceInstance.get()
                            .putHazardImageCustomFieldWithoutLocation(update.job_id, update.hazard_uuid,
                                    update.file_name != null ? new TypedFile(update.mime_type, new File(update.file_name)) : null,
                                    update.cf_id,
                                    update.label,
                                    getPrefs().getAccessToken());
                } else {
                    VworkServiceInstance.get()
                            .putImageCustomFieldWithoutLocation(update.job_id,
                                    update.file_name != null ? new TypedFile(update.mime_type, new File(update.file_name)) : null,
                                    update.cf_id,
                                    update.label,
                                    getPrefs().getAccessToken());
                }
            }
        } else {
            ConditionalLog.i(TAG, "Couldn't send image, probably because the file doesn't exist!");
        }
        Daos.get(ImageCustomFieldUpdate.class).delete(update);
        getSyncActivityDao()
                .create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                        getContext().getString(R.string.sync_activity_sent_image_field_update), null, null));
    }

    /**
     * Used only for field values that a later queued update replaces, so that newer update is the
     * one that gets sent.
     */
    private void deleteCustomFieldUpdate(CustomFieldUpdate update) throws SQLException {
        Daos.get(CustomFieldUpdate.class).delete(update);
        //stop trying to send old custom field updates as they get updated.
    }

    /**
     * Sends the signature body for update.jobId. The row is deleted and the activity entry written
     * only after the call returns.
     */
    private void sendHazardSignatureUpdate(HazardSignatureUpdate update) throws SQLException, RetrofitError {
        VworkServiceInstance
                .get()
                .putHazardSignatureUpdate(update.jobId, update.getUpdateBody(), getPrefs().getAccessToken());
        Daos.get(HazardSignatureUpdate.class).delete(update);
        getSyncActivityDao()
                .create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true,
                        getContext().getString(R.string.sync_activity_sent_hazard_signature_update), null, null));
    }
}
