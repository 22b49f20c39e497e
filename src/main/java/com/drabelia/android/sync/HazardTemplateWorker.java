/*
 * Runs the hazard template download as a WorkManager worker. The static overloads build requests
 * carrying syncType, workerIndex, workerCount and jobId as input data, which doWork passes to the
 * progress event. doWork fetches the templates, upserts them as prototypes and prunes prototype
 * hazards and fields missing from the download, as the fetcher does. Here each database step
 * catches and prints its own SQLException, so one failed save or delete does not stop the others.
 * A 403 triggers a logout, and the code shown returns success on every path.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.db.dao.HazardDao;
import com.drabelia.android.db.dao.HazardFieldDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.util.LogoutManager;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;

public class HazardTemplateWorker extends BaseWorker {

    public HazardTemplateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Passes index -1, treated as unset, so no workerIndex key is added.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder){
        /*
         * Get Data from initiating service
         */
        return getOneTimeWorkRequest(dataBuilder, -1);
    }

    /**
     * Adds workerIndex to the caller's builder only when it is zero or more, and builds the
     * request without a tag.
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
        return new OneTimeWorkRequest.Builder(HazardTemplateWorker.class)
                .setInputData(fetcherData)
                .build();
    }

    /**
     * Negative workerIndex, workerCount or jobId values are omitted from the input data; the sync
     * type's tag is attached.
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
        return new OneTimeWorkRequest.Builder(HazardTemplateWorker.class)
                .setInputData(fetcherData)
                .addTag(syncType.getTag())
                .build();

    }

    @NonNull
    @Override
    public Result doWork() {

        /*
         * Send progress
         */
       super.sendProgressEvent(getInputData(), false);


        ConditionalLog.i(TAG, "Fetching hazard templates");
        List<Hazard> hazards;

        try {
            hazards = VworkServiceInstance.getConvertedBody(
                    VworkServiceInstance.get().getHazards(getPrefs().getAccessToken()), Hazard.hazardListTypeToken);
        } catch(RetrofitError err) {
            // On a 403 the user is logged out using the access token read from a new PrefsHelper.
            if(err.getKind() == RetrofitError.Kind.HTTP && err.getResponse().getStatus() == 403) {
                PrefsHelper prefsHelper = new PrefsHelper(getContext());
                LogoutManager.doLogout(getApplicationContext(), prefsHelper.getAccessToken());
            }
            // Success is returned even after a failed download, so WorkManager does not retry it,
            // and the stored templates are left as they were because the prune is skipped.
            return Result.success();
        }

        Set<String> hazardIds = new HashSet<>();
        Set<String> fieldIds = new HashSet<>();
        Set<Object> customFieldIds = new HashSet<>();
        HazardDao hazardDao = (HazardDao) Daos.getStringId(Hazard.class);
        HazardFieldDao fieldDao = (HazardFieldDao) Daos.getStringId(HazardField.class);
        CustomFieldDao customFieldDao = (CustomFieldDao) Daos.get(CustomField.class);
        for(Hazard hazard : hazards) {
            // Marks the hazard as a job-less template that the prune filters on.
            hazard.isPrototype = true;
            hazard.job = null;
            hazardIds.add(hazard.uuid);

            // A failed hazard save is printed and skipped, but its uuid is already in hazardIds,
            // so any older stored copy survives the prune, and its fields are still attempted.
            try {
                hazardDao.createOrUpdate(hazard);
            }catch(SQLException error){
                error.printStackTrace();
            }

            for(HazardField field : hazard.fields) {
                field.isPrototype = true;
                field.hazard = hazard;
                // The uuid is recorded before the save, so a failed save still keeps the older
                // stored row from being pruned.
                fieldIds.add(field.uuid);

                try {
                    fieldDao.createOrUpdate(field);
                }catch(SQLException error){
                    error.printStackTrace();
                }
            }
            for(CustomField cf : hazard.customFields) {
                cf.hazard = hazard;
                customFieldIds.add(cf.custom_field_id);
                // Stays null when the save throws, which skips the log line below.
                Dao.CreateOrUpdateStatus result = null;
                try {
                    result = customFieldDao.createOrUpdate(cf);
                }catch(SQLException error){
                    error.printStackTrace();
                }

                if (result != null) {
                    ConditionalLog.i(TAG, "Saved Hazard %s CF %s with result created=%b, updated=%b, changed=%d",
                            hazard.uuid, cf.custom_field_id, result.isCreated(), result.isUpdated(), result.getNumLinesChanged());
                }
            }
        }

        if (hazards.size() > 0) {
            try {
                // Reads back the first hazard only to log it.
                Hazard result = hazardDao.queryForId(hazards.get(0).uuid);
                ConditionalLog.i(TAG, "Retreived hazard: %s", result);
            }catch(SQLException error){
                error.printStackTrace();
            }
        }

        DeleteBuilder<Hazard, String> del = Daos.getStringId(Hazard.class).deleteBuilder();
        Where<Hazard, String> where = del.where();
        // A failure in the hazard prune is caught here, so the field prune below still runs.
        try {
            //noinspection unchecked
            where.and(where.notIn("uuid", hazardIds), where.eq("is_prototype", true));
            Daos.getStringId(Hazard.class).delete(del.prepare());
        }catch(SQLException error){
            error.printStackTrace();
        }

        // Same prune for fields, against the uuids of all downloaded fields.
        DeleteBuilder<HazardField, String> delField = Daos.getStringId(HazardField.class).deleteBuilder();
        Where<HazardField, String> whereField = delField.where();
        try {
            //noinspection unchecked
            whereField.and(whereField.notIn("uuid", fieldIds), whereField.eq("is_prototype", true));
            Daos.getStringId(HazardField.class).delete(delField.prepare());
        }catch(SQLException error){
            error.printStackTrace();
        }

        // Reached even when some saves or deletes failed.
        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
