/*
 * Pushes locally created threads and then messages to the server. send runs the thread pass before
 * the message pass, so threads are posted before the messages that point at them. Each pass
 * re-queries rows with isSynced false and posts each one, then marks it synced or, on a 404 or
 * 422, deletes it. Any other RetrofitError is rethrown and ends the whole send.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

public class MessagingSender extends BaseSender {
    public MessagingSender(Context context, SyncEvents syncEvents) {
        super(context, syncEvents);
    }

    @Override
    public void send(float progressAtStart, float progressAtFinish) throws SQLException {

        this.sendMessageThreadInserts();
        this.sendMessageInserts();
    }

    private void sendMessageThreadInserts() throws SQLException {
        boolean hasMore;
        // Loops until a query returns no unsynced threads. Each row handled in a pass is either
        // marked synced or deleted, so it drops out of the next query. For example, three unsynced
        // threads take one posting pass and one empty pass.
        do {
            hasMore = false;

            QueryBuilder<MessagingThread, ?> messageThreadQuery = Daos.get(MessagingThread.class).queryBuilder();
            Where<MessagingThread, ?> where = messageThreadQuery.where();
            where.eq("isSynced", false);

            List<MessagingThread> messageThreads = Daos.get(MessagingThread.class).query(messageThreadQuery.prepare());

            for (MessagingThread messageThread : messageThreads) {

                try {
                    // The row is marked synced only after the post returns. If the update then
                    // throws SQLException, the thread stays unsynced and would be posted again by
                    // a later send.
                    VworkServiceInstance.get().postCreateMessagingThread(messageThread.getUpdateEntity(), getPrefs().getAccessToken());

                    messageThread.setIsSynced(true);
                    Daos.get(MessagingThread.class).update(messageThread);
                } catch (RetrofitError e) {
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                    // Only an HTTP 404 or 422 response deletes the thread. Any other failure
                    // leaves the row unsynced and is rethrown, which ends the whole send.
                    if (!e.isNetworkError() && HttpUtil.is404or422(e)) {
                        Daos.get(MessagingThread.class).delete(messageThread);
                    } else {
                        throw e;
                    }
                }
            }

            // A pass that saw any rows always triggers another query; only an empty result ends
            // the loop.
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
                    // Posts to the thread named by the message's thread column.
                    VworkServiceInstance.get().postCreateMessagingMessage(message.thread, message.getUpdateEntity(), getPrefs().getAccessToken());

                    message.setIsSynced(true);
                    Daos.get(MessagingMessage.class).update(message);
                } catch (RetrofitError e) {
                    FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
                    // Unlike the thread pass, a 404 or 422 deletes the message without checking
                    // isNetworkError. Other errors are rethrown and abort send.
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
