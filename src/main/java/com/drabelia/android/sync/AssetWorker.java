/*
 * A WorkManager worker that performs the same asset download and table sync as the fetcher, with
 * its own request factories. The factories pack sync type, worker index and count, and job id into
 * the input data that sendProgressEvent reads. doWork reports progress, needs the
 * "mobile_jobs_create" permission, and upserts assets in 1000-element transactions before deleting
 * assets not in the response. Every path, including failures, returns success, so WorkManager
 * never retries.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.AssetDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.Asset;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AssetWorker extends BaseWorker {

    public AssetWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Passing -1 leaves the worker index out of the input data.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder inBuilder) {
        int workerIndex = -1;
        return getOneTimeWorkRequest(inBuilder, workerIndex);
    }

    /**
     * Writes the index into the caller's builder, so it mutates that builder before building the
     * input.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder inBuilder, int workerIndex) {

        if (workerIndex >= 0) {
            inBuilder.putInt("workerIndex",workerIndex);
        }
        Data inputData = inBuilder.build();

        return new OneTimeWorkRequest.Builder(AssetWorker.class).setInputData(inputData).build();
    }

    /**
     * Negative index, count or item id are left out, so readers fall back to their defaults. The
     * item id is stored under "jobId", and the sync type's tag is attached to the request.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex, int workerCount, long itemId) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("syncType", syncType.getValue());

        if (workerIndex >= 0) {
            builder.putInt("workerIndex",workerIndex);
        }
        if (workerCount >= 0) {
            builder.putInt("workerCount", workerCount);
        }
        if (itemId >= 0) {
            builder.putLong("jobId", itemId);
        }
        Data inputData = builder.build();

        return new OneTimeWorkRequest.Builder(AssetWorker.class).setInputData(inputData).addTag(syncType.getTag()).build();
    }

    @Override
    public ListenableWorker.Result doWork() {

        // Progress is sent before the permission check, so users without permission still produce
        // a progress event.
        super.sendProgressEvent(getInputData(), true);

        if (!getPrefs().getUserPermissions().contains("mobile_jobs_create")) {
            return ListenableWorker.Result.success();
        }

        final AssetDao assetDao;
        final InputStream in;
        final JsonReader jsonReader;
        // Request and stream setup failures are logged or reported and end the work as success
        // without touching the table.
        try {
            final Response response = VworkServiceInstance.get().getAssets(getPrefs().getAccessToken());
            if (response == null) {
                return ListenableWorker.Result.success();
            }
            assetDao = (AssetDao) Daos.get(Asset.class);
            in = response.getBody().in();
            jsonReader = new JsonReader(new InputStreamReader(in));
        } catch (RetrofitError retrofitError) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(retrofitError));
            return ListenableWorker.Result.success();
        } catch (IOException e) {
            e.printStackTrace();
            return ListenableWorker.Result.success();
        }

        // Batch logic matches the fetcher: the one-element counter array survives across
        // transactions, and each call returns true only after the array is exhausted.
        final HashSet<Long> ids = new HashSet<>();
        final JsonParser parser = new JsonParser();
        try {
            jsonReader.beginArray();
            boolean final_batch = false;
            final Integer[] processedAssets = {0};
            while (! final_batch) {
                final_batch = assetDao.callBatchTasks(new Callable<Boolean>() {
                    public Boolean call() throws IOException, SQLException {
                        boolean done = false;
                        while (!done && jsonReader.hasNext()) {
                            final JsonElement element = parser.parse(jsonReader);
                            final Asset asset = GsonInstance.getInstance().fromJson(element, Asset.class);
                            Asset existingAsset = assetDao.queryForId(asset._id);
                            if (existingAsset == null) {
                                assetDao.create(asset);
                            } else {
                                assetDao.update(asset);
                            }
                            ids.add(asset._id);

                            processedAssets[0]++;
                            final int MESSAGES_PER_COMMIT = 100;
                            final int PROGRESS_INTERVAL = 10 * MESSAGES_PER_COMMIT;
                            // End this batch so it is committed before continuing
                            if ((processedAssets[0] % PROGRESS_INTERVAL) == 0) {
                                done = true;
                            }
                        }
                        // Only the final batch deletes, once ids holds every asset id from the
                        // response.
                        if (!done) {
                            // Delete any updates that weren't in the updated list
                            DeleteBuilder<Asset, Long> deleteBuilder = assetDao.deleteBuilder();
                            deleteBuilder.where().not().in("_id", ids);
                            long deleted = assetDao.delete(deleteBuilder.prepare());
                            ConditionalLog.i(TAG, "Deleted %d canned responses", deleted);
                        }
                        return ! done;
                    }
                });
            }
        } catch (RetrofitError retrofitError) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(retrofitError));
            return ListenableWorker.Result.success();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both close calls share one try, so a failure closing the reader is only printed.
            try {
                jsonReader.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ConditionalLog.i(TAG, "doWork Result.success()");
        return ListenableWorker.Result.success();
    }
}
