/*
 * Runs the proof-of-delivery upload as a WorkManager job and builds the one-time requests that
 * schedule it. The static factories put the sync type, worker index, worker count and job id into
 * the input data, leaving out negative values, and some tag the request. `doWork` drains the
 * `ProofOfDeliveryUpdate` queue. It deletes the server POD for empty updates and posts a PNG for
 * the rest, logging and removing each handled row. A failing call leaves its row queued and ends
 * draining after that pass. Unreferenced `.jpg` files in POD storage are then deleted, and the
 * work always reports success.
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
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.model.ProofOfDeliveryUpdate;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.builder.ProofOfDeliveryBuilder;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.PodFile;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.service.SyncService2;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import retrofit.RetrofitError;

public class PODWorker extends BaseWorker {

    public PODWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * With no index, passes -1, which the overload below treats as "no workerIndex key".
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder) {
        return getOneTimeWorkRequest(dataBuilder, -1);
    }

    /**
     * Writes into the caller's builder, so that builder keeps the `workerIndex` key after this
     * returns. No tag is added here.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder, int workerIndex) {
        if(workerIndex >= 0)
            dataBuilder.putInt("workerIndex", workerIndex);

        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(PODWorker.class)
                .setInputData(data)
                .build();
    }

    /**
     * A negative index, count or job id is left out of the input data rather than stored. The sync
     * type's tag lets WorkManager find or cancel this request by tag.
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

        return new OneTimeWorkRequest.Builder(PODWorker.class)
                .setInputData(data)
                .addTag(syncType.getTag())
                .build();
    }

    /**
     * Stores the send type's value under the same "syncType" key that the sync-type overload uses.
     * No worker index or count is set.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SingleSendService2.SendType syncType, long jobId)
    {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("syncType", syncType.getValue());
        if(jobId >= 0) dataBuilder.putLong("jobId", jobId);
        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(PODWorker.class)
                .setInputData(data)
                .addTag(syncType.getTag())
                .build();
    }

    /**
     * Always returns `Result.success()`, even after a network failure or an `SQLException`. A
     * failed update stays in the table for a later run instead of being retried through
     * WorkManager.
     */
    @NonNull
    @Override
    public Result doWork() {
        super.sendProgressEvent(getInputData(),true);

        do {
            try {
                // Re-queried on each pass. The loop breaks after a pass that found no updates or
                // that left an update queued after a failed call.
                List<ProofOfDeliveryUpdate> updates = Daos.get(ProofOfDeliveryUpdate.class).queryForAll();
                // Set by any non-404/422 error, so the outer loop stops after this pass rather
                // than re-querying and retrying the same row forever.
                boolean failed = false;
                ConditionalLog.i(TAG, "PODs to update: " + updates.size());
                for (ProofOfDeliveryUpdate u : updates) {
                    try {
                        if (u.empty()) {
                            VworkServiceInstance.get().deletePod(u.job_id, getPrefs().getAccessToken());
                        } else {
                            PodFile pod = new PodFile("image/png", ProofOfDeliveryBuilder.buildPODImage(u), "pod.png");
                            VworkServiceInstance.get().postPod(u.job_id, pod, ISO8601Serializer.iso8601Date(new Date(u.signed_at)), u.signed_by, getPrefs().getAccessToken());
                        }
                    } catch (RetrofitError e) {
                        // Every RetrofitError is recorded. A 404 or 422 is swallowed and the update
                        // below is still logged and deleted; any other error keeps it queued.
                        FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                        if (!HttpUtil.is404or422(e)) {
                            failed = true;
                            // Skips to the next update instead of aborting the pass. For example,
                            // with three updates where the second gets a 500, the first and third
                            // are deleted, the second stays, and the loop then breaks.
                            continue;
                        }
                    }
                    // One activity entry is written per update that succeeded or got a 404 or 422.
                    getSyncActivityDao().create(
                            new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD, true, getContext().getString(R.string.sync_activity_sent_proof_of_delivery), null, null));
                    Daos.get(ProofOfDeliveryUpdate.class).delete(u);
                }
                // While there are still PODs then that means new ones have been added since we fetched the list
                // in the query above.  So we loop around again to clear those out.
                if(updates.size() <= 0 || failed)
                    break;
            } catch (SQLException e) {
                // An `SQLException` from the query, the activity insert or the delete ends
                // draining, but image cleanup below still runs.
                e.printStackTrace();
                break;
            }
        } while (true);

        try {
            // Runs whether draining finished, stopped on a failure or stopped on a database error.
            cleanupPodImages();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }

    /**
     * Keeps the `.jpg` files whose absolute path equals a stored POD or pending-update filename
     * and deletes every other `.jpg` at the top level of POD storage. Because pending rows count
     * as in use, images for updates that failed to send survive.
     */
    private void cleanupPodImages() throws SQLException {
        List<String> inUseImages = new ArrayList<String>();
        for (ProofOfDelivery pod : Daos.get(ProofOfDelivery.class).queryForAll()) {
            if (pod.getPhotoFilename() != null) {
                inUseImages.add(pod.getPhotoFilename());
            }
        }
        for (ProofOfDeliveryUpdate update : Daos.get(ProofOfDeliveryUpdate.class)) {
            if (update.photo_filename != null) {
                inUseImages.add(update.photo_filename);
            }
        }

        long now = System.currentTimeMillis();
        //noinspection unchecked
        for (File f : FileUtils.listFiles(App.getPodStorageDirectory(), new String[]{"jpg"}, false)) {
            if (!inUseImages.contains(f.getAbsolutePath())) {
                FileUtils.deleteQuietly(f);
            }
        }
    }
}
