/*
 * Keeps the local message cache in step with the server as a WorkManager worker. When the stored
 * permissions include "messaging", doWork archives threads whose pendingDeleteAfter time has
 * passed. It then fetches the thread header list, fetches and saves each full thread, and deletes
 * local threads and messages the list no longer names. Without that permission it empties both
 * tables. The static factories build one-time requests carrying optional index, count and job id
 * keys, and every path that returns gives Result.success().
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.MessageThreadHeader;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService2;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessagingFetchWorker extends BaseWorker {
    public MessagingFetchWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder) {
        return getOneTimeWorkRequest(dataBuilder, -1);
    }

    /**
     * Adds "workerIndex" to the caller's builder only for an index of zero or more; this overload
     * adds no tag to the request.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder, int workerIndex) {
        if (workerIndex >= 0) {
            dataBuilder.putInt("workerIndex", workerIndex);
        }
        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(MessagingFetchWorker.class)
                .setInputData(data)
                .build();
    }

    /**
     * A negative index, count or sync id leaves that key out of the input data. The sync id is
     * stored under "jobId", and the request is tagged with the sync type's tag.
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

        return new OneTimeWorkRequest.Builder(MessagingFetchWorker.class)
                .setInputData(data)
                .addTag(syncType.getTag())
                .build();
    }

    @Override
    public Result doWork() {

        super.sendProgressEvent(this.getInputData(), false);

        boolean shouldSaveInCache = getPermissions().contains("messaging");

        if (shouldSaveInCache) {

            // Runs before the header fetch and catches its own network and SQL errors, so a failed
            // archive never stops the fetch.
            this.archiveSoftDeletedMessages();

            List<MessageThreadHeader> threadHeaders = null;
            // A failed header request is recorded and the worker still returns success, so
            // WorkManager does not retry and no pruning happens.
            try {
                threadHeaders = VworkServiceInstance.get().getMessagingThreadHeaders(getPrefs().getAccessToken());
            } catch (RetrofitError e) {
                FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                return Result.success();
            }

            Set<String> serverThreads = new TreeSet<String>();

            if (threadHeaders != null) {
                for (MessageThreadHeader threadHeader : threadHeaders) {
                    // store this for later
                    serverThreads.add(threadHeader.id);

                    // The id is already in serverThreads, so a thread whose fetch fails or comes
                    // from cache is still kept by deleteOldMessages.
                    try {
                        Response threadResponse = VworkServiceInstance.get().getMessagingThread(threadHeader.id, getPrefs().getAccessToken());
                        // A response served from the HTTP cache is not saved again, which leaves
                        // the stored copy untouched.
                        if (!VworkServiceInstance.responseIsFromCache(threadResponse)) {
                            MessagingThread thread = VworkServiceInstance.getConvertedBody(threadResponse, MessagingThread.class);
                            saveMessages(thread);
                        }
                    } catch (RetrofitError e) {
                        FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                        ConditionalLog.e(TAG, "Error loading thread: " + e.toString());
                        e.printStackTrace();
                    } catch (SQLException e) {
                        ConditionalLog.e(TAG, "Error loading thread: " + e.toString());
                        e.printStackTrace();
                    }
                }
                // Runs after every header has been visited, because it needs the full id set. A
                // null header list skips it.
                try {
                    deleteOldMessages(serverThreads);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } else {
            deleteMessages();
        }

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }

    /**
     * Neither builder has a where clause, so every row in both tables is deleted. If the thread
     * delete throws, the message delete is skipped.
     */
    private void deleteMessages() {
        DeleteBuilder<MessagingThread, String> deleteThreadBuilder = Daos.getStringId(MessagingThread.class).deleteBuilder();
        DeleteBuilder<MessagingMessage, String> deleteMessageBuilder = Daos.getStringId(MessagingMessage.class).deleteBuilder();
        try {
            deleteThreadBuilder.delete();
            deleteMessageBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null thread is ignored. The stored row is read first so that fields kept only on the
     * device survive createOrUpdate.
     */
    private void saveMessages(MessagingThread thread) throws SQLException {
        if (thread == null) {
            return;
        }

        long userId = getPrefs().getUserId();

        // reference any info we may have stored locally
        MessagingThread oldThread = Daos.getStringId(MessagingThread.class).queryForId(thread.id);

        // copy the local-only fields onto the new entity
        if (oldThread != null) {
            thread.copyLocalFieldsFrom(oldThread);
        }

        Daos.getStringId(MessagingThread.class).createOrUpdate(thread);

        for (MessagingMessage message : thread.messages) {
            // Linking the message to this thread id is what deleteOldMessages matches on. Marking
            // it synced keeps the senders from posting it back to the server.
            message.thread = thread.id;
            message.setIsSynced(true);
            // For example, with thread.read false, userId 42 and readByUsers keyed by 42, the
            // message's read flag becomes true.
            message.read = thread.read || (message.readByUsers != null && message.readByUsers.containsKey(userId));

            Daos.getStringId(MessagingMessage.class).createOrUpdate(message);
        }
    }

    /**
     * Messages are matched on their thread column, so messages of threads already gone are removed
     * too. For example, with toKeep {a, b} and local threads a and c, thread c and every message
     * with thread c are deleted.
     */
    private void deleteOldMessages(Set<String> toKeep) throws SQLException {
        DeleteBuilder<MessagingThread, ?> deleteThreadBuilder = Daos.get(MessagingThread.class).deleteBuilder();
        deleteThreadBuilder.where().notIn("id", toKeep);
        Daos.get(MessagingThread.class).delete(deleteThreadBuilder.prepare());

        DeleteBuilder<MessagingMessage, ?> deleteMessageBuilder = Daos.get(MessagingMessage.class).deleteBuilder();
        deleteMessageBuilder.where().notIn("thread", toKeep);
        Daos.get(MessagingMessage.class).delete(deleteMessageBuilder.prepare());
    }

    /**
     * Rows whose pendingDeleteAfter is null do not match the SQL less-than, so only threads with a
     * past time are archived and deleted.
     */
    private void archiveSoftDeletedMessages() {
        QueryBuilder<MessagingThread, String> query = Daos.getStringId(MessagingThread.class).queryBuilder();

        try {
            query.where().lt("pendingDeleteAfter", new Date());

            List<MessagingThread> threads = Daos.getStringId(MessagingThread.class).query(query.prepare());

            for (MessagingThread thread : threads) {
                // The post comes before the delete. If the post fails, the error leaves the loop,
                // so this thread and any later ones stay local until the next run.
                VworkServiceInstance.get().postArchiveThread(thread.id, getPrefs().getAccessToken(), "{}");
                Daos.getStringId(MessagingThread.class).delete(thread);
            }

        } catch (RetrofitError e) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
