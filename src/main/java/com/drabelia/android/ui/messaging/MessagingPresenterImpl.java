/*
 * Keeps the local messaging tables in step with the server and supplies data to the messaging
 * screens. Reads go through ORMLite DAOs on the MessagingThread, MessagingMessage and Job tables.
 * Writes either change those tables directly, request a sync, or post to the server through the
 * REST service with the stored access token. Pushed server messages enter through handleMessage,
 * which picks a performAction method by model and action, parses the JSON, stores the change and
 * then posts an event on the app's messaging bus for subscribers. Threads are hidden rather than
 * deleted by setting pendingDeleteAfter, which the thread list and the unread counts filter on.
 */
package com.drabelia.android.ui.messaging;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.DisplayableChatMessage;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.NotificationState;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.messaging.event.MessageCountsUpdatedEvent;
import com.drabelia.android.ui.messaging.event.MessagingMessageCreateEvent;
import com.drabelia.android.ui.messaging.event.MessagingMessageUpdateEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadCreateEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadDestroyEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadLocalUpdateEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadTypingEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadUpdateEvent;
import com.drabelia.android.ui.messaging.model.ReceivedMessageData;
import com.drabelia.android.ui.messaging.model.ServerMessage;
import com.drabelia.android.ui.messaging.model.ThreadDestroyData;
import com.drabelia.android.ui.messaging.model.ThreadTypingData;
import com.drabelia.android.ui.messaging.model.ThreadUpdateData;
import com.drabelia.android.ui.messaging.model.UpdatedMessageData;
import com.drabelia.android.util.Notifier;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This presenter is a singleton. This presenter populates the fragments.
 * @see MessageThreadsFragment
 * @see MessageThreadFragment
 */
public class MessagingPresenterImpl implements MessagingPresenter {

    private static final String TAG = "MessagingPresenterImpl";

    /**
     * Built eagerly when the class loads, so App.get() must already return the application the
     * first time this class is touched.
     */
    private static MessagingPresenterImpl instance = new MessagingPresenterImpl();
    /**
     * Supplies the access token for every server call, plus the user id and full name used when
     * new messages arrive.
     */
    private final PrefsHelper prefs;

    private MessagingPresenterImpl() {
        prefs = new PrefsHelper(App.get());
    }

    public static MessagingPresenterImpl get() {
        return instance;
    }

    /**
     * Returns threads newest first by updatedAt, with ties broken by lastReplyAt, leaving out any
     * thread that has pendingDeleteAfter set. A null jobId or -1 means all jobs; any other value
     * restricts the list to that job. Each result gets jobData from its Job row. On a SQLException
     * the caller gets an empty list instead of an error.
     */
    @Override
    public List<MessagingThread> getAllThreads(Long jobId) {
        throwIfOnMainThread();
        ConditionalLog.i(TAG, "Loading threads");
        try {
            QueryBuilder<MessagingThread, String> queryBuilder = Daos.getStringId(MessagingThread.class).queryBuilder();
            queryBuilder.orderBy("updatedAt", false);
            queryBuilder.orderBy("lastReplyAt", false);
            if (jobId == null || jobId.longValue() == -1L) {
                queryBuilder.where().isNull("pendingDeleteAfter");
            } else {
                queryBuilder.where().eq("jobId", jobId).and().isNull("pendingDeleteAfter");
            }
            List<MessagingThread> query = Daos.get(MessagingThread.class).query(queryBuilder.prepare());
            populateJobData(query);
            return query;
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Jobs are cached in a map for one call, so threads sharing a jobId cost one query. A job that
     * is not found is not cached, so it is queried again for each thread that names it. Threads
     * with no jobId or no matching job keep their jobData unchanged.
     */
    private void populateJobData(List<MessagingThread> threads) throws SQLException {
        throwIfOnMainThread();
        Map<Long, Job> jobs = new HashMap<>();

        for (MessagingThread thread: threads) {
            Job job = null;
            if (thread.jobId != null) {
                if(!jobs.containsKey(thread.jobId)) {
                    job = Daos.get(Job.class).queryForId(thread.jobId);
                    if (job != null) {
                        jobs.put(thread.jobId, job);
                    }
                } else {
                    job = jobs.get(thread.jobId);
                }

                if (job != null) {
                    thread.jobData = new HashMap<String, String>();
                    // The jobId entry holds display text rather than the numeric id: the quote or
                    // job type string, a space, then display_id.
                    thread.jobData.put("jobId", App.get().getString(job.is_quote ? R.string.job_type_quote : R.string.job_type_job) + " " + job.display_id);
                    thread.jobData.put("jobCustomer", job.getCustomerString());
                    thread.jobData.put("jobTemplate", job.template_name);
                }
            }
        }
    }

    /**
     * Returns all stored messages of the thread sorted oldest first by AgeComparator. If the query
     * throws, nothing was added and the empty list is returned.
     */
    @Override
    public List<DisplayableChatMessage> getThreadContent(String threadId) {
        throwIfOnMainThread();
        List<DisplayableChatMessage> messages = new ArrayList<>();
        try {
            messages.addAll(Daos.get(MessagingMessage.class).queryForEq("thread", threadId));
            Collections.sort(messages, new AgeComparator());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Applies the same job enrichment as populateJobData, but to one thread and without a cache.
     * Returns null when the id is unknown or a query fails.
     */
    @Override
    public MessagingThread getThread(String threadId) {
        throwIfOnMainThread();
        try {
            MessagingThread thread = Daos.getStringId(MessagingThread.class).queryForId(threadId);
            if (thread != null && thread.jobId != null) {
                Job job = Daos.get(Job.class).queryForId(thread.jobId);
                if (job != null) {
                    thread.jobData = new HashMap<String, String>();
                    thread.jobData.put("jobId", App.get().getString(job.is_quote ? R.string.job_type_quote : R.string.job_type_job) + " " + job.display_id);
                    thread.jobData.put("jobCustomer", job.getCustomerString());
                    thread.jobData.put("jobTemplate", job.template_name);
                }
            }
            return thread;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Stamps updatedAt with the current time and saves the thread, inserting or replacing by id.
     * It then requests a send-only sync through whichever sync service the preference selects,
     * even if the save failed. The preference here is read through the passed context, not the
     * shared prefs field.
     */
    @Override
    public void createThread(Context context, MessagingThread thread) {
        try {
            thread.updatedAt = new Date(System.currentTimeMillis());
            Daos.getStringId(MessagingThread.class).createOrUpdate(thread);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (new PrefsHelper(context).isSyncVersion2()) {
            SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
        } else {
            SyncService.requestSendOnlySync(context);
        }
    }

    /**
     * Sends only id and body, nested as message → {id, body}. Nothing is written locally here, and
     * a failure is only reported through NoOpCallback.
     */
    @Override
    public void sendMessageToThread(String threadId, MessagingMessage message) {
        Map<String, Object> messageContainer = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("id", message.id);
        params.put("body", message.body);
        messageContainer.put("message", params);

        VworkServiceInstance.get().postCreateMessagingMessage(threadId, messageContainer, prefs.getAccessToken(), new NoOpCallback());
    }

    /**
     * On success, each returned message is marked synced, linked to threadId and saved, and then
     * the whole returned list goes to the callback; a failed save is only printed. On failure, the
     * error is recorded to Crashlytics and its text is passed to callback.onError.
     */
    @Override
    public void requestEarlierMessages(Context context, final String threadId, String messageId, final MessageRequestCallback callback) {
        VworkServiceInstance.get().getMoreMessages(threadId, messageId, prefs.getAccessToken(), new Callback<MessagingThread>() {
            @Override
            public void success(MessagingThread responseThread, Response response) {
                for (MessagingMessage message : responseThread.messages) {
                    message.setIsSynced(true);
                    // Sets the local thread link from the request, so the thread query in
                    // getThreadContent finds these messages.
                    message.thread = threadId;
                    try {
                        Daos.getStringId(MessagingMessage.class).createOrUpdate(message);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                callback.onMessagesReceived(responseThread.messages);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(retrofitError));
                callback.onError(retrofitError.toString());
                retrofitError.printStackTrace();
            }
        });
    }

    @Override
    public void setup(Context context) {
        // Clears the messages that NotificationState has recorded as already notified.
        NotificationState.clearNotifiedMessages();
    }

    @Override
    public void tearDown() {

    }

    @Override
    public void sendTypingNotification(String threadId) {
        VworkServiceInstance.get().postTypingNotification(threadId, prefs.getAccessToken(), "{}", new NoOpCallback());
    }

    /**
     * Marks the thread read, then marks every message of the thread read in one UPDATE, posts a
     * local update event and sends a read notice to the server. The event and the notice go out
     * even when the thread is not stored locally, and in that case the event carries null.
     */
    @Override
    public void markThreadAsRead(String threadId) {
        throwIfOnMainThread();
        try {

            ConditionalLog.i("MessagingPresenter", "Mark as read");

            MessagingThread messagingThread = Daos.getStringId(MessagingThread.class).queryForId(threadId);
            if (messagingThread != null) {
                messagingThread.read = true;
                Daos.getStringId(MessagingThread.class).update(messagingThread);
                UpdateBuilder<MessagingMessage, String> updateBuilder = Daos.getStringId(MessagingMessage.class).updateBuilder();
                updateBuilder.updateColumnValue("read", true);
                updateBuilder.where().eq("thread", threadId);
                Daos.getStringId(MessagingMessage.class).update(updateBuilder.prepare());
            }

            App.messagingBus().post(new MessagingThreadLocalUpdateEvent(messagingThread));

            VworkServiceInstance.get().postReadNotification(threadId, prefs.getAccessToken(), "{}", new NoOpCallback());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts unread messages whose thread is not pending deletion, using a subquery on thread ids,
     * and gives 0 if the query fails. For example, 3 unread messages in a normal thread plus 2 in
     * a soft-deleted thread count as 3.
     */
    public long countUnreadMessages() {
        try {
            QueryBuilder<MessagingMessage, String> builder = Daos.getStringId(MessagingMessage.class).queryBuilder();
            QueryBuilder<MessagingThread, String> threadBuilder = Daos.getStringId(MessagingThread.class).queryBuilder();
            threadBuilder.selectColumns("id");
            threadBuilder.where().isNull("pendingDeleteAfter");
            builder.where().eq("read", false).and().in("thread", threadBuilder);
            builder.setCountOf(true);
            return Daos.get(MessagingMessage.class).countOf(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores a thread the server announced, replacing any row with the same id, then posts the
     * create event even if storing failed.
     */
    private void performActionCreateThread(MessagingThread thread) {
        try {
            Daos.getStringId(MessagingThread.class).createOrUpdate(thread);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        App.messagingBus().post(new MessagingThreadCreateEvent(thread));
    }

    /**
     * Applies a server update only when it carries an updatedAt no earlier than the stored one, so
     * older, out-of-order updates are dropped. For example, with 10:00 stored, an update at 10:00
     * applies and one at 09:59 does not. Only non-null fields overwrite stored values, and unknown
     * thread ids change nothing. Afterwards the unread count is recomputed and posted unless a
     * query throws, and the update event is posted in every case.
     */
    private void performActionUpdateThread(ThreadUpdateData data) {
        throwIfOnMainThread();
        try {
            MessagingThread messagingThread = Daos.getStringId(MessagingThread.class).queryForId(data.id);

            if (messagingThread != null) {
                if (data.updatedAt != null && !data.updatedAt.before(messagingThread.updatedAt)) {
                    if (data.summary != null) {
                        messagingThread.summary = data.summary;
                    }
                    if (data.lastReplyAt != null) {
                        messagingThread.lastReplyAt = data.lastReplyAt;
                    }
                    if (data.updatedAt != null) {
                        messagingThread.updatedAt = data.updatedAt;
                    }
                    if (data.read != null) {
                        messagingThread.read = data.read;
                    }
                    // Clearing this undoes softDeleteThreads, so a hidden thread shows again once
                    // the server reports a newer change to it.
                    messagingThread.pendingDeleteAfter = null;
                    Daos.get(MessagingThread.class).update(messagingThread);
                } else {
                    ConditionalLog.i(TAG, "Not updating thread.");
                }
            }

            // This recount covers only threads that are not pending deletion, like
            // countUnreadMessages.
            QueryBuilder<MessagingMessage, String> builder = Daos.getStringId(MessagingMessage.class).queryBuilder();
            QueryBuilder<MessagingThread, String> threadBuilder = Daos.getStringId(MessagingThread.class).queryBuilder();
            threadBuilder.selectColumns("id");
            threadBuilder.where().isNull("pendingDeleteAfter");
            builder.where().eq("read", false).and().in("thread", threadBuilder);
            builder.setCountOf(true);
            long unread = Daos.get(MessagingMessage.class).countOf(builder.prepare());
            App.messagingBus().post(new MessageCountsUpdatedEvent(unread));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        App.messagingBus().post(new MessagingThreadUpdateEvent(data));
    }

    private void performActionTypingThread(ThreadTypingData data) {
        App.messagingBus().post(new MessagingThreadTypingEvent(data));
    }

    /**
     * Deletes the thread row by id and logs how many rows went. The destroy event is posted even
     * if nothing matched or the delete failed.
     */
    private void performActionDestroyThread(ThreadDestroyData data) {
        try {
            int delete = Daos.getStringId(MessagingThread.class).deleteById(data.id);
            ConditionalLog.i(TAG, "Deleted items: " + delete);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        App.messagingBus().post(new MessagingThreadDestroyEvent(data));
    }

    /**
     * Converts the pushed message and marks it read only when the current user's id is a key in
     * readByUsers. It then stores the message as synced and posts the create event.
     */
    private void performActionCreateMessage(ReceivedMessageData data) {
        throwIfOnMainThread();
        MessagingMessage message = MessagingMessage.from(data);
        message.read = message.readByUsers.containsKey(prefs.getUserId());
        message.setIsSynced(true);
        try {
            Daos.get(MessagingMessage.class).createOrUpdate(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        App.messagingBus().post(new MessagingMessageCreateEvent(data));

        // The sender is matched by full name, not id. A notification is raised only for someone
        // else's message in a thread other than the one open in MessageThreadFragment.
        if (!TextUtils.equals(prefs.getUserFullName(), data.fromUserName)) {
            if (!TextUtils.equals(MessageThreadFragment.getActiveMessageThreadId(), data.threadId)) {
                NotificationState.putMessagingMessage(data);
                Notifier.notifyUnseenMessages(App.get());
            }
        }
    }

    /**
     * Copies the read-by map and updatedAt onto a stored message. Missing messages and SQL errors
     * are ignored, and the update event is posted regardless.
     */
    private void performActionUpdateMessage(UpdatedMessageData data) {
        throwIfOnMainThread();
        try {
            MessagingMessage message = Daos.getStringId(MessagingMessage.class).queryForId(data.id);
            if (message != null) {
                message.readByUsers = data.read_by_users;
                message.updatedAt = data.updated_at;
                Daos.getStringId(MessagingMessage.class).update(message);
            }
        } catch (SQLException e) {
            // ignored
        }

        App.messagingBus().post(new MessagingMessageUpdateEvent(data));
    }

    /**
     * Routes first by model, then by action. The handled pairs are Thread typing, ThreadsForUser
     * destroy, update and create, and Message create and update; any other pair is dropped.
     * Destroy and update on ThreadsForUser match case-insensitively, and every other action
     * matches exactly. Here the string is the data object itself.
     */
    @Override
    public void handleMessage(String model, String action, String string) {
        if ("Messaging::Thread".equals(model)) {
            if ("typing".equals(action)) {
                performActionTypingThread(GsonInstance.getInstance().fromJson(string, ThreadTypingData.class));
            }
        } else if ("Messaging::ThreadsForUser".equals(model)) {
            if ("destroy".equalsIgnoreCase(action)) {
                performActionDestroyThread(GsonInstance.getInstance().fromJson(string, ThreadDestroyData.class));
            } else if ("update".equalsIgnoreCase(action)) {
                performActionUpdateThread(GsonInstance.getInstance().fromJson(string, ThreadUpdateData.class));
            } else if ("create".equals(action)) {
                performActionCreateThread(GsonInstance.getInstance().fromJson(string, MessagingThread.class));
            }
        } else if ("Messaging::Message".equals(model)) {
            if ("create".equals(action)) {
                performActionCreateMessage(GsonInstance.getInstance().fromJson(string, ReceivedMessageData.class));
            } else if ("update".equals(action)) {
                performActionUpdateMessage(GsonInstance.getInstance().fromJson(string, UpdatedMessageData.class));
            }
        }
    }

    private void throwIfOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // main-thread access is currently tolerated
        }
    }

    /**
     * Routes the same way as the string overload, but takes model and action from the parsed
     * envelope. It re-parses the full JSON with a type token, so the data field comes out typed
     * for the chosen action.
     */
    @Override
    public void handleMessage(ServerMessage serverMessage, String string) {
        if ("Messaging::Thread".equals(serverMessage.model)) {
            if ("typing".equals(serverMessage.action)) {
                ServerMessage<ThreadTypingData> message = GsonInstance.getInstance().fromJson(string, ThreadTypingData.serverDataTypeToken);
                performActionTypingThread(message.data);
            }
        } else if ("Messaging::ThreadsForUser".equals(serverMessage.model)) {
            if ("destroy".equalsIgnoreCase(serverMessage.action)) {
                ServerMessage<ThreadDestroyData> message = GsonInstance.getInstance().fromJson(string, ThreadDestroyData.serverDataTypeToken);
                performActionDestroyThread(message.data);
            } else if ("update".equalsIgnoreCase(serverMessage.action)) {
                ServerMessage<ThreadUpdateData> message = GsonInstance.getInstance().fromJson(string, ThreadUpdateData.serverDataTypeToken);
                performActionUpdateThread(message.data);
            } else if ("create".equals(serverMessage.action)) {
                ServerMessage<MessagingThread> message = GsonInstance.getInstance().fromJson(string, MessagingThread.serverDataTypeToken);
                performActionCreateThread(message.data);
            }
        } else if ("Messaging::Message".equals(serverMessage.model)) {
            if ("create".equals(serverMessage.action)) {
                ServerMessage<ReceivedMessageData> message = GsonInstance.getInstance().fromJson(string, ReceivedMessageData.serverDataTypeToken);
                performActionCreateMessage(message.data);
            } else if ("update".equals(serverMessage.action)) {
                ServerMessage<UpdatedMessageData> message = GsonInstance.getInstance().fromJson(string, UpdatedMessageData.serverDataTypeToken);
                performActionUpdateMessage(message.data);
            }
        }
    }

    /**
     * Orders messages oldest to newest by getDate, which must be non-null on every message
     * compared.
     */
    public static class AgeComparator implements Comparator<DisplayableChatMessage> {
        @Override
        public int compare(DisplayableChatMessage o1, DisplayableChatMessage o2) {
            return o1.getDate().compareTo(o2.getDate());
        }
    }

    /**
     * Handles fire-and-forget posts: success is ignored, and a non-null failure is recorded to
     * Crashlytics and logged.
     */
    private static class NoOpCallback implements Callback<Response> {
        @Override
        public void success(Response responseThread, Response response) {

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (retrofitError != null) {
                FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(retrofitError));
                ConditionalLog.e(TAG, "error sending message");
                retrofitError.printStackTrace();
            }
        }
    }

    /**
     * Returns true when any thread row exists for the job, or any row at all when jobId is null or
     * -1. Unlike getAllThreads, it counts threads pending deletion too. Returns false on error.
     */
    @Override
    public boolean hasThreads(Long jobId) {
        try {
            QueryBuilder<MessagingThread, String> builder = Daos.getStringId(MessagingThread.class).queryBuilder();
            if (jobId != null && jobId.longValue() != -1L) {
                builder.where().eq("jobId", jobId);
            }
            return builder.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides all the given threads in one UPDATE. getAllThreads and the unread counts then leave
     * them out until unSoftDeleteThreads or a newer server update clears the column. For example,
     * a call at time t stores t + 15000 ms.
     */
    @Override
    public void softDeleteThreads(Iterable<String> threadsToDelete) {
        UpdateBuilder<MessagingThread, String> builder = Daos.getStringId(MessagingThread.class).updateBuilder();
        try {
            builder.where().in("id", threadsToDelete);
            // deletion becomes final 15 seconds from now
            builder.updateColumnValue("pendingDeleteAfter", new Date(System.currentTimeMillis() + 15000L));
            Daos.getStringId(MessagingThread.class).update(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unSoftDeleteThreads(Iterable<String> deletedThreads) {
        UpdateBuilder<MessagingThread, String> builder = Daos.getStringId(MessagingThread.class).updateBuilder();
        try {
            builder.where().in("id", deletedThreads);
            builder.updateColumnValue("pendingDeleteAfter", null);
            Daos.getStringId(MessagingThread.class).update(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the subject, or the default thread title when the thread is missing, its subject is
     * empty, or the lookup fails.
     */
    @Override
    public String getThreadName(String threadId) {
        try {
            MessagingThread thread = Daos.getStringId(MessagingThread.class).queryForId(threadId);
            if (thread != null && !TextUtils.isEmpty(thread.subject)) {
                return thread.subject;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return App.get().getString(R.string.default_thread_title);
    }
}
