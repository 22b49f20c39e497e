/*
 * Holds one messaging thread, stored in the "messaging_threads" table through ORMLite and
 * exchanged with the server as JSON through Gson annotations. createNew builds a local, unsynced
 * thread from create-form data and a contact list, and getUpdateEntity later turns it into the
 * request body. getThreadUsers and getDisplayTime give the list label and the timestamp to show.
 * isSynced and pendingDeleteAfter are stored in the database but carry no Gson annotations, and
 * copyLocalFieldsFrom moves pendingDeleteAfter onto another instance.
 */
package com.drabelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.R;
import com.drabelia.android.db.dao.MessageThreadDaoImpl;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.ui.messaging.model.CreateThreadData;
import com.drabelia.android.ui.messaging.model.ServerMessage;
import com.drabelia.android.util.UUIDs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "messaging_threads", daoClass = MessageThreadDaoImpl.class)
public class MessagingThread {

    public static final String COLUMN_SUMMARY = "summary";
    public static final String COLUMN_JOB_ID = "jobId";
    public static final String KEY_JOB_ID = "jobId";
    public static final String KEY_JOB_CUSTOMER = "jobCustomer";
    public static final String KEY_JOB_TEMPLATE = "jobTemplate";
    public static final String COLUMN_IS_SYNCED = "isSynced";
    public static final String COLUMN_LAST_REPLY_AT = "lastReplyAt";
    public static final String COLUMN_UPDATED_AT = "updatedAt";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_PENDING_DELETE_AFTER = "pendingDeleteAfter";
    public static final String COLUMN_THREAD_ID = "id";
    /**
     * Captures the generic type ServerMessage<MessagingThread> through an anonymous TypeToken
     * subclass, so Gson can parse the wrapped response even though Java erases generic type
     * arguments.
     */
    @SuppressWarnings("unchecked")
    public static Type serverDataTypeToken = new TypeToken<ServerMessage<MessagingThread>>(){}.getType();

    @Expose
    @SerializedName("id")
    @DatabaseField(id = true)
    public String id;

    @Expose
    @SerializedName("created_by_user_id")
    @DatabaseField
    public Long createdByUserId;

    /**
     * Defaults to true for rows loaded from the server; createNew sets it to false for threads
     * made on the device.
     */
    @DatabaseField(defaultValue = "1")
    public boolean isSynced = true;

    @Expose
    @SerializedName("job_id")
    @DatabaseField
    public Long jobId;

    /**
     * Maps user id to display name and is stored as one serialized column, so queries cannot
     * filter on its contents.
     */
    @SerializedName("users")
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public HashMap<Long, String> users;
    // Recipient ids sent with update requests; not read from server responses
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Long> user_ids;

    @Expose
    @SerializedName("partner_id")
    @DatabaseField
    public Long partnerId;

    @Expose
    @SerializedName("to_partner_customer")
    @DatabaseField
    public boolean toPartnerCustomer;

    @Expose
    @SerializedName("to_partner")
    @DatabaseField
    public boolean toPartner;

    @SerializedName("messages")
    @Expose
    public List<MessagingMessage> messages;

    @Expose
    @SerializedName("subject")
    @DatabaseField
    public String subject;

    @Expose
    @SerializedName("all_dispatchers")
    @DatabaseField
    public boolean allDispatchers;

    @Expose
    @SerializedName("all_workers")
    @DatabaseField
    public boolean allWorkers;

    @SerializedName("last_reply_at")
    @Expose
    @DatabaseField
    public Date lastReplyAt;

    @SerializedName("last_reply_user_id")
    @Expose
    @DatabaseField
    public Long lastReplyUserId;

    @DatabaseField
    @Expose
    @SerializedName("last_reply_user_name")
    public String lastReplyUserName;

    @Expose
    @SerializedName("summary")
    @DatabaseField
    public String summary;

    @Expose
    @SerializedName("read")
    @DatabaseField
    public boolean read;

    /**
     * Stored as epoch milliseconds and only set locally, since it has no Gson annotations.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date pendingDeleteAfter;

    @Expose
    @SerializedName("updated_at")
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedAt;
    /**
     * Carries no database or Gson annotations, and nothing in this class reads or sets it.
     */
    public Map<String, String> jobData;

    /**
     * Builds an unsynced thread with a time-based UUID as its id, so it can be stored before the
     * server assigns anything. When contacts is non-null, newThread.messageRecipients must be
     * non-null too, because each contact is checked against it.
     */
    public static MessagingThread createNew(CreateThreadData newThread, List<MessagingContact> contacts) {

        MessagingThread result = new MessagingThread();
        result.id = UUIDs.timeBased().toString();
        // Both null and -1 mean "no job". For example, threadDataAboutJob 42 sets jobId to 42, and
        // -1 leaves jobId null.
        if (newThread.threadDataAboutJob != null && newThread.threadDataAboutJob != -1) {
            result.jobId = newThread.threadDataAboutJob;
        }
        result.isSynced = false;
        result.users = new HashMap<>();
        if (contacts != null) {
            for (MessagingContact contact : contacts) {
                // Only contacts whose id is in the recipient list are kept. A null contact list
                // leaves users as an empty map.
                if (newThread.messageRecipients.contains(contact.id)) {
                    result.users.put(contact.id, contact.name);
                }
            }
        }
        result.subject = newThread.threadDataSubject;
        result.allDispatchers = newThread.messageToDispatcher;
        result.toPartner = newThread.messageToPartnerDispatcher;
        result.toPartnerCustomer = newThread.messageToPartnerCustomer;
        result.partnerId = newThread.messageToPartnerId;
        // The same list object is assigned, and getUpdateEntity later sends it as user_ids.
        result.user_ids = newThread.messageRecipients;
        return result;
    }

    /**
     * Prefers the last reply time and falls back to updatedAt for threads with no reply. Either
     * may be null.
     */
    public Date getDisplayTime() {
        if (lastReplyAt == null) {
            return updatedAt;
        } else {
            return lastReplyAt;
        }
    }

    @Override
    public String toString() {
        // Expects users to be non-null.
        return subject + ": " + TextUtils.join(", ", users.values());
    }

    /**
     * Builds a comma-joined label. The "me" string is inserted first when a name in users matches
     * myUserName, ignoring case. The all-dispatchers and all-workers groups come next, then the
     * other names, then any partner roles.
     */
    public String getThreadUsers(Context context, String myUserName, List<Partner> partners, boolean referencePartnerCount) {
        List<String> threadGroups = new ArrayList<>();
        if (allDispatchers) {
            threadGroups.add(context.getString(R.string.thread_all_dispatchers));
        }
        if (allWorkers) {
            threadGroups.add(context.getString(R.string.thread_all_workers));
        }
        // Individual names are skipped when the thread goes to all workers.
        if (!allWorkers) {
            if (users != null && !users.isEmpty()) {
                // The size is only a capacity hint; for one user it is 0, which is allowed.
                List<String> workers = new ArrayList<>(users.size() - 1);
                for (String userName : users.values()) {
                    if (!userName.equalsIgnoreCase(myUserName)) {
                        workers.add(userName);
                    } else {
                        threadGroups.add(0, context.getString(R.string.me));
                    }
                }
                // if thread contains more than 3 users besides logged in user, show only 1st user's name with the count of the others
                if (workers.size() >= 4 && referencePartnerCount) {
                    Iterator<String> workersIterator = workers.iterator();
                    String firstWorkerName = workersIterator.next();
                    // For example, workers [A, B, C, D] become "A +3". Which name comes first
                    // depends on the HashMap's iteration order.
                    String newString = firstWorkerName + " +" + (workers.size() - 1);
                    threadGroups.add(newString);
                } else if (!workers.isEmpty()) {
                    threadGroups.add(TextUtils.join(", ", workers));
                }
            }
        }
        // Partner labels appear only for a positive partnerId. The name comes from the first entry
        // of partners, or from the default text when the list is null or empty.
        if (partnerId != null && partnerId > 0) {
            String partnerName;
            if (partners != null && !partners.isEmpty()) {
                partnerName = partners.get(0).name;
            } else {
                partnerName = context.getResources().getString(R.string.default_partner_text);
            }
            if (toPartner) {
                threadGroups.add(context.getString(R.string.messaging_partner_role_dispatcher, partnerName));
            }
            if (toPartnerCustomer) {
                threadGroups.add(context.getString(R.string.messaging_partner_role_customer, partnerName));
            }
        }
        return TextUtils.join(", ", threadGroups);
    }


    /**
     * all_dispatchers, id, subject and user_ids are always put into the map. to_partner_customer
     * is added only when true, partner_id only when non-null, and job_id only when it is neither
     * null nor -1. The map is then wrapped under the key "messaging_thread". user_ids is set only
     * by createNew in this class, so it may be null for threads that came from the server.
     */
    @SuppressWarnings("unchecked")
    public Map getUpdateEntity() {
        Map result = new HashMap();
        result.put("id", id);
        result.put("all_dispatchers", allDispatchers);
        if (toPartnerCustomer) {
            result.put("to_partner_customer", true);
        }
        if (partnerId != null) {
            result.put("partner_id", partnerId);
        }
        result.put("user_ids", user_ids);
        result.put("subject", subject);
        if (jobId != null && jobId != -1) {
            result.put("job_id", jobId);
        }
        return JsonWrapper.wrap("messaging_thread", result);
    }

    public void setIsSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    /**
     * Carries the local-only pending-delete mark from another instance onto this one.
     */
    public void copyLocalFieldsFrom(MessagingThread newThread) {
        this.pendingDeleteAfter = newThread.pendingDeleteAfter;
    }
}
