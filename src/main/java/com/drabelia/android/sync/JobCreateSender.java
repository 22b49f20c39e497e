/*
 * Uploads the jobs that were created offline and then clears them from the local tables. Unless
 * the create-job sync setting is disabled, send repeatedly reads all NewJob rows. For each job it
 * fills the step location attributes, uploads any large.jpg attached to a custom field and stores
 * the returned id, prepares the customer and posts the job. After a successful post, or a 404 or
 * 422, the job and its child rows are deleted and a sync activity entry is written; other
 * RetrofitErrors propagate and end the send. If any job was handled, a JobsCreatedEvent with the
 * count is posted on the app bus.
 */
package com.drabelia.android.sync;

import android.content.Context;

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
import com.drabelia.android.ui.events.JobsCreatedEvent;
import com.drabelia.android.util.CustomFieldFileManager;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class JobCreateSender extends BaseSender {
    public JobCreateSender(Context context, SyncEvents events) {
        super(context, events);
    }

    @Override
    public void send(float start, float end) throws SQLException {
        /*
         * Do not create jobs if the setting is disabled
         */
        if (getPrefs().isCreateJobSyncDisabled()) {
            // Nothing is posted or deleted, so the queued jobs stay for a later sync.
            return;
        }

        int totalJobCreated = 0;
        // Starts true so the first query always runs; it is recomputed after each pass from the
        // number of jobs found.
        boolean posted = true;
        final CustomFieldFileManager fileManager = new CustomFieldFileManager();

        while (posted) {
            List<NewJob> newJobs = Daos.get(NewJob.class).queryForAll();

            ConditionalLog.i(TAG, "New jobs: " + newJobs.size());

            for (NewJob job : newJobs) {
                try {

                    /*
                     * Set values for location (longitude, latitude)
                     */
                    for (NewStep newStep : job.steps_attributes) {
                        // Copies each step's location into the attribute fields sent in the post
                        // body.
                        newStep.setLocationAttributes(newStep.getLocation());
                    }

                    /*
                     * Check if we need to upload the image attached to any custom fields
                     * If so, add the id of the uploaded file as attachment id for that new custom field
                     */
                    for (NewCustomField newCf : job.custom_fields_attributes) {

                        /*
                         * Check for large image in the upload directory
                         */
                        final File imageDirectory = new File(fileManager.getUploadDirectory(), newCf.getAttachmentIdentifier());
                        // The image is looked up at upload directory / attachment identifier /
                        // large.jpg; when that file is absent, no attachment is uploaded for this
                        // field.
                        final File largeImage = new File(imageDirectory, "large.jpg");

                        /*
                         * Upload the image, if the file exists, and use the ID in the custom field
                         */
                        if (largeImage.exists()) {
                            // A RetrofitError here falls into the same catch as the job post, so a
                            // 404 or 422 on the attachment also leads to the job's deletion
                            // without posting it.
                            IdResponse idResponse = VworkServiceInstance.get().postAttachment(
                                    new TypedFile("image/jpeg", largeImage),
                                    getPrefs().getAccessToken());

                            /*
                             * Check for valid id response
                             */
                            if (idResponse != null && idResponse.id != null
                                    && idResponse.id != 0) {
                                // A null response, a null id or an id of 0 leaves attachment_id
                                // unchanged.
                                newCf.attachment_id = idResponse.id;
                            }
                        }

                    }

                    /*
                     * Prepare customer for posting
                     */
                    if (job.customer_attributes != null) {
                        // Runs only when a customer is attached, before getPostBody serializes the
                        // job.
                        job.customer_attributes.populateNestedFieldsForJson();
                    }

                    VworkServiceInstance.get().postNewJob(
                            job.getPostBody(), getPrefs().getAccessToken());
                } catch (RetrofitError e) {
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                    // A 404 or 422 is swallowed and the job is deleted below; any other error is
                    // rethrown, leaving this job and the later ones in the table.
                    if (!HttpUtil.is404or422(e)) {
                        throw e;
                    }
                }

                // Child rows are deleted explicitly: steps, then custom fields, then each hazard's
                // fields before the hazard, then the customer, then the job itself.
                for (NewStep step : job.steps_attributes) {
                    Daos.get(NewStep.class).delete(step);
                }

                for (NewCustomField cf : job.custom_fields_attributes) {
                    Daos.get(NewCustomField.class).delete(cf);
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
                // Counts every job removed from the queue, including those discarded after a 404
                // or 422.
                totalJobCreated++;

                /*
                 * Record sync activity for the created job
                 */
                getSyncActivityDao().create(
                        new SyncActivityEntry(
                                SyncActivityEntry.EVENT_TYPE_UPLOAD,
                                true,
                                getContext().getString(R.string.sync_activity_created_job),
                                null,
                                null));
            }

            // query again while jobs were found
            posted = newJobs.size() > 0;
        }

        // The event fires once for the whole send; e.g. 2 jobs in the first pass and 0 in the
        // second post one event with 2.
        if (totalJobCreated > 0) {
            App.bus().post(new JobsCreatedEvent(totalJobCreated));
        }
    }
}
