/*
 * Uploads locally created threads and messages as a WorkManager worker. doWork posts unsynced
 * threads first, then unsynced messages. An SQLException in the thread pass is printed without
 * stopping the message pass. Each pass re-queries rows with isSynced false until none are left,
 * marking posted rows synced and deleting rows rejected with 404 or 422. The static factories
 * build one-time requests whose input data holds a type value under "syncType" plus optional
 * index, count and job id keys.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.service.SyncService2;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

public class MessagingWorker extends BaseWorker {
    public MessagingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder) {
        return getOneTimeWorkRequest(dataBuilder, -1);
    }

    /**
     * Adds "workerIndex" to the caller's builder only for an index of zero or more; the request
     * gets no tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder, int workerIndex) {
        if (workerIndex >= 0) {
            dataBuilder.putInt("workerIndex", workerIndex);
        }
        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(MessagingWorker.class)
                .setInputData(data)
                .build();
    }

    /**
     * A negative index, count or sync id leaves that key out. The sync id goes under "jobId", and
     * the sync type's tag is added to the request.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex, int workerCount, long syncId) {
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putInt("syncType", syncType.getValue());

        if (workerIndex >= 0) {
            dataBuilder.putInt("workerIndex", workerIndex);
        }
        if (workerCount >= 0) {
            dataBuilder.putInt("workerCount", workerCount);
        }

        if (syncId >= 0) {
            dataBuilder.putLong("jobId", syncId);
        }

        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(MessagingWorker.class)
                .setInputData(data)
                .addTag(syncType.getTag())
                .build();
    }

    /**
     * Send requests reuse the "syncType" key for the send type's value and carry the send type's
     * tag. They have no worker index or count.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SingleSendService2.SendType sendType, long syncId) {
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putInt("syncType", sendType.getValue());

        if (syncId >= 0) {
            dataBuilder.putLong("jobId", syncId);
        }

        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(MessagingWorker.class)
                .setInputData(data)
                .addTag(sendType.getTag())
                .build();
    }


    @Override
    public Result doWork() {
        super.sendProgressEvent(this.getInputData(), true);

        // Each pass has its own try, so an SQL failure in the thread pass still lets messages be
        // sent.
        try {
            this.sendMessageThreadInserts();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // Only SQLException is caught here, so a RetrofitError rethrown by the message pass
            // leaves doWork without reaching Result.success().
            this.sendMessageInserts();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }


    /**
     * Loops until no unsynced threads remain or a post fails with another error. A successful post
     * marks the row synced, and a 404/422 deletes it, removing it from the next query.
     */
    private void sendMessageThreadInserts() throws SQLException {
        boolean hasMore;
        do {
            hasMore = false;

            QueryBuilder<MessagingThread, ?> messageThreadQuery = Daos.get(MessagingThread.class).queryBuilder();
            Where<MessagingThread, ?> where = messageThreadQuery.where();
            where.eq("isSynced", false);

            List<MessagingThread> messageThreads = Daos.get(MessagingThread.class).query(messageThreadQuery.prepare());

            for (MessagingThread messageThread : messageThreads) {

                try {
                    // The row is marked synced only after a successful post, and the update then
                    // removes it from the next query.
                    VworkServiceInstance.get().postCreateMessagingThread(messageThread.getUpdateEntity(), getPrefs().getAccessToken());

                    messageThread.setIsSynced(true);
                    Daos.get(MessagingThread.class).update(messageThread);
                } catch (RetrofitError e) {
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                    // Only a non-network 404 or 422 deletes the thread. Other errors keep it
                    // unsynced and end this pass.
                    if (!e.isNetworkError() && HttpUtil.is404or422(e)) {
                        Daos.get(MessagingThread.class).delete(messageThread);
                    } else {
                        // Returning ends the thread pass without an error. doWork still runs the
                        // message pass, and this thread stays unsynced.
                        return;
                    }
                }
            }

            // Only an empty query ends the loop, so a pass that posted rows is always followed by
            // at least one more query.
            if (messageThreads.size() > 0) {
                hasMore = true;
            }

        } while (hasMore);
    }

    private void sendMessageInserts() throws SQLException {
        boolean hasMore;
        do {
            hasMore = false;

            // Send any new messages to server
            QueryBuilder<MessagingMessage, ?> messageQuery = Daos.get(MessagingMessage.class).queryBuilder();
            Where<MessagingMessage, ?> where = messageQuery.where();
            where.eq("isSynced", false);

            List<MessagingMessage> messages = Daos.get(MessagingMessage.class).query(messageQuery.prepare());

            for (MessagingMessage message : messages) {

                try {
                    // The message is posted to the thread named by its thread column.
                    VworkServiceInstance.get().postCreateMessagingMessage(message.thread, message.getUpdateEntity(), getPrefs().getAccessToken());

                    message.setIsSynced(true);
                    Daos.get(MessagingMessage.class).update(message);
                } catch (RetrofitError e) {
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                    // Here a 404 or 422 deletes the message whatever isNetworkError says. Other
                    // errors are rethrown, not returned, unlike the thread pass.
                    if (HttpUtil.is404or422(e)) {
                        Daos.get(MessagingMessage.class).delete(message);
                    } else {
                        throw e;
                    }
                }

            }

            if (messages.size() > 0) {
                hasMore = true;
            }

        } while (hasMore);
    }
}
