/*
 * Refreshes the local message cache from the server, letting failures propagate to the caller.
 * With the "messaging" permission it archives threads whose pendingDeleteAfter has passed and
 * fetches the header list. It then saves each full thread not served from cache and prunes local
 * threads and messages missing from the list. Without the permission it empties both tables. A
 * failed header request, archive post or pruning query throws out of fetch, while an error on a
 * single thread is logged and skipped.
 */
package com.drabelia.android.sync;

import android.content.Context;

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

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessagingFetcher extends BaseFetcher {
    public MessagingFetcher(Context context, SyncEvents syncEvents) {
        super(context, syncEvents);
    }

    @Override
    public void fetch(float progressAtStart, float progressAtFinish) throws SQLException, IOException {

        boolean shouldSaveInCache = getPermissions().contains("messaging");

        if (shouldSaveInCache) {

            // Runs first and throws on any archive or SQL failure, so a failed archive post stops
            // fetch before any headers are requested.
            this.archiveSoftDeletedMessages();

            // A RetrofitError here is not caught, so it leaves fetch and nothing is pruned.
            List<MessageThreadHeader> threadHeaders = VworkServiceInstance.get().getMessagingThreadHeaders(getPrefs().getAccessToken());

            Set<String> serverThreads = new TreeSet<String>();

            if (threadHeaders != null) {
                for (MessageThreadHeader threadHeader : threadHeaders) {
                    // store this for later
                    serverThreads.add(threadHeader.id);

                    // The id is already in serverThreads, so a thread whose fetch fails or comes
                    // from cache is kept when pruning.
                    try {
                        Response threadResponse = VworkServiceInstance.get().getMessagingThread(threadHeader.id, getPrefs().getAccessToken());
                        // Cached responses are skipped so the stored copy is not rewritten.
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
                // Needs the full id set, so it runs after the loop. A null header list skips it.
                deleteOldMessages(serverThreads);
            }

        } else {
            deleteMessages();
        }
    }

    /**
     * With no where clause, both tables are emptied. A failure deleting threads skips the message
     * delete.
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
     * Loads the stored thread first so its local-only fields survive createOrUpdate. Each message
     * is linked by thread id and marked synced so it is not sent back. It is marked read if the
     * thread is read or readByUsers has the current user id as a key.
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
            message.thread = thread.id;
            message.setIsSynced(true);
            message.read = thread.read || (message.readByUsers != null && message.readByUsers.containsKey(userId));

            Daos.getStringId(MessagingMessage.class).createOrUpdate(message);
        }
    }

    /**
     * Deletes threads whose id is not in toKeep and messages whose thread column is not in toKeep.
     * With toKeep {a} and local threads a and b, thread b and its messages go.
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
     * Matches threads with pendingDeleteAfter before now, archives each on the server, then
     * deletes it locally. A failed post throws before that thread's delete, so the thread stays
     * for the next run.
     */
    private void archiveSoftDeletedMessages() throws SQLException, IOException {
        QueryBuilder<MessagingThread, String> query = Daos.getStringId(MessagingThread.class).queryBuilder();

        query.where().lt("pendingDeleteAfter", new Date());

        List<MessagingThread> threads = Daos.getStringId(MessagingThread.class).query(query.prepare());

        for (MessagingThread thread : threads) {
            VworkServiceInstance.get().postArchiveThread(thread.id, getPrefs().getAccessToken(), "{}");
            Daos.getStringId(MessagingThread.class).delete(thread);
        }
    }
}
