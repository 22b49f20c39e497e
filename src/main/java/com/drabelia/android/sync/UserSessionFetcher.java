/*
 * Fetches the user session from the server in a blocking call and mirrors it into the local
 * database. The server's Date header is compared with the device clock, and a clock event is
 * posted on the app bus. The session is saved, and each entity list (messages, workers with their
 * taggings, groups, partners, messaging contacts and tags) is upserted. Local rows missing from
 * the response are then deleted. A 403 is turned into UserLoggedOutException. Any other network
 * error is only recorded, leaving the session null, so the method returns before touching the
 * database.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.Group;
import com.drabelia.android.model.Message;
import com.drabelia.android.model.MessagingContact;
import com.drabelia.android.model.Partner;
import com.drabelia.android.model.Tag;
import com.drabelia.android.model.UserSession;
import com.drabelia.android.model.Worker;
import com.drabelia.android.model.WorkerTagging;
import com.drabelia.android.network.exception.UserLoggedOutException;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.events.DeviceClockEvent;
import com.drabelia.android.util.Notifier;
import com.drabelia.android.util.RFC1123Parser;
import com.drabelia.android.util.UserSessionManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class UserSessionFetcher extends BaseFetcher {

    public UserSessionFetcher(Context context, SyncEvents events) {
        super(context, events);
    }

    @Override
    public void fetch(float progressOffset, float progressMultiplier) throws SQLException, UserLoggedOutException {
        ConditionalLog.i(TAG, "Fetching user_session");

        String rawServerDate = null;
        Date parsedServerDate = null;
        UserSession fetchedSession = null;
        try {
            Response response = VworkServiceInstance.get().getUserSession(getPrefs().getAccessToken());
            fetchedSession = VworkServiceInstance.getConvertedBody(response, UserSession.class);

            // If more than one Date header is present, the last one wins.
            for(Header header : response.getHeaders()) {
                if(header.getName().equalsIgnoreCase("Date")) {
                    rawServerDate = header.getValue();
                    parsedServerDate = RFC1123Parser.parse(header.getValue());
                }
            }
        } catch (RetrofitError e) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
            // Only an HTTP 403 ends the sync with a logout signal; other errors fall through with
            // both the session and the date still null.
            if(e.getKind() == RetrofitError.Kind.HTTP && e.getResponse().getStatus() == 403) {
                throw new UserLoggedOutException();
            }
        }

        if(parsedServerDate != null) {
            // The difference is stored without sign, so a device that is ahead or behind gives the
            // same value. For example, a server time 630000 ms after the device time exceeds the
            // 600000 ms limit.
            long timeDiff = Math.abs(parsedServerDate.getTime() - System.currentTimeMillis());
            ConditionalLog.i(TAG, "Time difference: %dms", timeDiff);

            // More than ten minutes apart
            if(Math.abs(timeDiff) > 600000L) {
                ConditionalLog.i(TAG, "Time offset is too great. Prompting user to correct their clock.");
                App.bus().post(new DeviceClockEvent(false));
                // The stored offset is the absolute difference in milliseconds, kept for later use
                // when the clock is off.
                getPrefs().setLastServerTimeOffset(timeDiff);
            } else {
                App.bus().post(new DeviceClockEvent(true));
                // Clearing the offset marks the clock as acceptable again after an earlier
                // warning.
                getPrefs().setLastServerTimeOffset(null);
            }
        } else {
            ConditionalLog.i(TAG, "Parsed serverDate is null. Raw value: %s", rawServerDate);
        }

        if(fetchedSession == null) {
            // A failed or empty fetch stops here, so no local table is changed.
            return;
        }

        if( !Arrays.asList(fetchedSession.permissions).contains("messaging") ) {
            // Losing the messaging permission removes any messaging notification still on screen.
            Notifier.cancelMessagingNotification(getContext());
        }

        UserSessionManager.saveUserSession(fetchedSession, getContext());

        //Retain the existing "opened" status of Messages, regardless of what the server tells us
        List<Message> localMessages = Daos.get(Message.class).queryForAll();
        // The opened flag is local state; remote ids of opened messages are collected before the
        // server copies overwrite the rows.
        HashSet<Long> seenLocalMessages = new HashSet<>(localMessages.size());
        for(Message msg : localMessages) {
            if(msg.isOpened()) {
                seenLocalMessages.add(msg.getRemoteId());
            }
        }

        HashSet<Long> allMessages = new HashSet<>();
        if(fetchedSession.messages != null) {
            for(Message m : fetchedSession.messages) {
                allMessages.add(m.getRemoteId());
                // For example, if message 42 was opened locally and arrives again with opened
                // false, it is stored as opened.
                if(seenLocalMessages.contains(m.getRemoteId())) {
                    m.setOpened(true);
                }
                Daos.get(Message.class).createOrUpdate(m);
            }
        }

        //Delete messages that are not in the API response.
        DeleteBuilder<Message, Long> messageDeleteBuilder = Daos.get(Message.class).deleteBuilder();
        // This prune runs even when the response has no message list, using whatever ids were
        // collected.
        messageDeleteBuilder.where().notIn("remoteId", allMessages);
        Daos.get(Message.class).delete(messageDeleteBuilder.prepare());

        // Workers, groups, partners and contacts are pruned only when their list is present; a
        // null list leaves those local rows untouched.
        HashSet<Long> allWorkers = new HashSet<>();
        HashSet<Long> allTaggings = new HashSet<>();
        if(fetchedSession.workers != null) {
            for(Worker w : fetchedSession.workers) {
                Daos.get(Worker.class).createOrUpdate(w);

                if(w.tags != null) {
                    for (WorkerTagging t : w.tags) {
                        // The back-reference is set before the upsert so that the tagging row
                        // links to its worker.
                        t.worker = w;
                        Daos.get(WorkerTagging.class).createOrUpdate(t);
                        allTaggings.add(t.id);
                    }
                }

                allWorkers.add(w.id);
            }

            DeleteBuilder<Worker, Long> workerDeleteBuilder = Daos.get(Worker.class).deleteBuilder();
            workerDeleteBuilder.where().notIn("id", allWorkers);
            Daos.get(Worker.class).delete(workerDeleteBuilder.prepare());

            DeleteBuilder<WorkerTagging, Long> workerTaggingDeleteBuilder = Daos.get(WorkerTagging.class).deleteBuilder();
            // Taggings are pruned against the taggings of returned workers only, so tags of
            // removed workers go too.
            workerTaggingDeleteBuilder.where().notIn("id", allTaggings);
            Daos.get(WorkerTagging.class).delete(workerTaggingDeleteBuilder.prepare());
        }

        HashSet<Long> allGroups = new HashSet<>();
        if(fetchedSession.groups != null) {
            for(Group group : fetchedSession.groups) {
                Daos.get(Group.class).createOrUpdate(group);
                // Group ids collected here drive the delete that follows, which keeps only groups
                // in this response.
                allGroups.add(group.id);
            }

            DeleteBuilder<Group, Long> groupDeleteBuilder = Daos.get(Group.class).deleteBuilder();
            groupDeleteBuilder.where().notIn("id", allGroups);
            Daos.get(Group.class).delete(groupDeleteBuilder.prepare());
        }

        HashSet<Long> allPartners = new HashSet<>();
        if(fetchedSession.partners != null) {
            for(Partner p : fetchedSession.partners) {
                Daos.get(Partner.class).createOrUpdate(p);
                // Partners follow the same upsert-then-prune pattern as groups.
                allPartners.add(p.id);
            }

            DeleteBuilder<Partner, Long> partnerDeleteBuilder = Daos.get(Partner.class).deleteBuilder();
            partnerDeleteBuilder.where().notIn("id", allPartners);
            Daos.get(Partner.class).delete(partnerDeleteBuilder.prepare());
        }

        HashSet<Long> allMsgContacts = new HashSet<>();
        if(fetchedSession.messaging_contacts != null) {
            for(MessagingContact mc : fetchedSession.messaging_contacts) {
                Daos.get(MessagingContact.class).createOrUpdate(mc);
                // Messaging contacts follow the same upsert-then-prune pattern.
                allMsgContacts.add(mc.id);
            }

            DeleteBuilder<MessagingContact, Long> messagingContactDeleteBuilder = Daos.get(MessagingContact.class).deleteBuilder();
            messagingContactDeleteBuilder.where().notIn("id", allMsgContacts);
            Daos.get(MessagingContact.class).delete(messagingContactDeleteBuilder.prepare());
        }

        // Unlike the lists above, the tag delete below runs even when the response has no tag
        // list.
        HashSet<Long> tagIds = new HashSet<>();
        if(fetchedSession.tags != null) {
            for(Tag t : fetchedSession.tags) {
                Daos.get(Tag.class).createOrUpdate(t);
                tagIds.add(t.id);
            }
        }

        DeleteBuilder<Tag, Long> tagDeleteBuilder = Daos.get(Tag.class).deleteBuilder();
        // With no tag ids, no where clause is added, and the delete builder then removes every Tag
        // row. For example, a null or empty tag list clears the table.
        if(!tagIds.isEmpty()) {
            tagDeleteBuilder.where().notIn("id", tagIds);
        }
        Daos.get(Tag.class).delete(tagDeleteBuilder.prepare());
    }
}
