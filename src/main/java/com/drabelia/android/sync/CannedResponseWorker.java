/*
 * Runs the canned-response sync as a WorkManager job: it downloads the list, inserts or overwrites
 * each record by id in batches of 1000 through the DAO's callBatchTasks, then deletes local rows
 * absent from the response. The static factories build one-time requests and put the sync type,
 * worker index, worker count and job id into the input data. doWork hands that data to the base
 * class's progress event before fetching. Every outcome, including network, IO and other errors,
 * ends in Result.success().
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CannedResponseDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.CannedResponse;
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

public class CannedResponseWorker extends BaseWorker {

    public CannedResponseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Passes -1 so no worker index is stored.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder) {
        return getOneTimeWorkRequest(builder, -1);

    }

    /**
     * Adds workerIndex only when it is zero or more, keeps any keys the caller already put in the
     * builder and, unlike the four-argument factory, attaches no tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder builder, int workerIndex) {

        if (workerIndex >= 0) {
            builder.putInt("workerIndex", workerIndex);
        }

        Data inputData = builder.build();

        OneTimeWorkRequest input = new OneTimeWorkRequest.Builder(CannedResponseWorker.class)
                .setInputData(inputData)
                .build();
        return input;

    }

    /**
     * Each of workerIndex, workerCount and jobId is stored only when non-negative, so a negative
     * value leaves its key out of the input data; the request is tagged with the sync type's tag.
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

        OneTimeWorkRequest input = new OneTimeWorkRequest.Builder(CannedResponseWorker.class)
                .setInputData(inputData)
                .addTag(syncType.getTag())
                .build();
        return input;

    }

    @NonNull
    @Override
    public Result doWork() {

        Data data = getInputData();

        // Passes false, where the completion worker passes true.
        super.sendProgressEvent(data, false);


        final Response response;
        final CannedResponseDao cannedResponseDao;
        final InputStream is;
        final JsonReader reader;
        // Request and stream setup have their own try so every error path returns before the
        // locals are used; a network or IO failure here still reports success, so WorkManager does
        // not retry the job.
        try {
            response = VworkServiceInstance.get()
                    .getCannedResponses(getPrefs().getAccessToken());
            if (response == null) {
                // No response means nothing to sync, and the table is left unchanged.
                return Result.success();
            }
            cannedResponseDao = Daos
                    .get(CannedResponse.class);

            is = response.getBody().in();

            reader = new JsonReader(new InputStreamReader(is));

        } catch (RetrofitError e) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
            return Result.success();
        } catch (IOException e) {
            e.printStackTrace();
            return Result.success();
        }

        final HashSet<Long> ids = new HashSet<Long>();
        final JsonParser parser = new JsonParser();

        // Errors from reading, parsing or the database below are printed or recorded and then
        // swallowed, so the work still reports success.
        try {


            reader.beginArray();
            // The counter lives in a one-element array so the anonymous Callable can increment it;
            // it spans all batches, so a batch ends at 1000, 2000 and so on.
            final Integer[] processedCannedResponses = {0};
            boolean tasksSucceeded = false;

            // Loops until a batch returns true: with 1500 records the first call stops at 1000 and
            // returns false, and the second reads 500, finds the array empty, prunes and returns
            // true.
            while (!tasksSucceeded) {

                tasksSucceeded = cannedResponseDao
                        .callBatchTasks(new Callable<Boolean>() {

                            @Override
                            public Boolean call() throws IOException,
                                    SQLException {

                                boolean done = false;
                                while (!done && reader.hasNext()) {
                                    final JsonElement jsonElement = parser
                                            .parse(reader);
                                    final CannedResponse cannedResponse = GsonInstance
                                            .getInstance().fromJson(jsonElement,
                                                    CannedResponse.class);
                                    CannedResponse existingCannedResponse = cannedResponseDao
                                            .queryForId(cannedResponse.id);

                                    if (existingCannedResponse == null) {
                                        cannedResponseDao
                                                .create(cannedResponse);
                                    } else {
                                        cannedResponseDao
                                                .update(cannedResponse);
                                    }

                                    ids.add(cannedResponse.id);

                                    processedCannedResponses[0]++;

                                    if (processedCannedResponses[0] % 100 == 0
                                            && processedCannedResponses[0] % 1000 != 0) {
                                    }

                                    // Ends this batch after every 1000 records;
                                    // the next batch continues reading.
                                    if (processedCannedResponses[0] % 1000 == 0) {
                                        done = true;
                                        break;
                                    }
                                }

                                // Only the call that exhausts the reader gets here, so the delete
                                // sees ids from every batch and removes rows the response no
                                // longer lists.
                                if (!done) {
                                    final DeleteBuilder<CannedResponse, Long> deleteBuilder =
                                            cannedResponseDao.deleteBuilder();
                                    deleteBuilder.where().not()
                                            .in("id", ids);
                                    PreparedDelete<CannedResponse> deleteQuery =
                                            deleteBuilder
                                            .prepare();
                                    final long deleted = cannedResponseDao
                                            .delete(deleteQuery);
                                    ConditionalLog.i(TAG,
                                            "Deleted %d canned responses",
                                            deleted);
                                }

                                final boolean
                                        tasksSucceeded = !done;
                                return tasksSucceeded;
                            }

                        });
            }

        } catch (RetrofitError e) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes both streams on every exit from the parse; a failure while closing is only
            // printed.
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
