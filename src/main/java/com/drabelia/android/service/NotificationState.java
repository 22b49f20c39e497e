/*
 * Keeps process-wide static state for job and message notifications. It holds new job
 * notifications by id, sets of updated, removed and auto-declined job ids, and unread message
 * bodies grouped by sender. Notification builders read counts, ticker text and inbox lines from
 * here. The PendingIntent from getPendingIntent delivers a broadcast to this receiver, which
 * clears the state for the notification type it carries. The job collections are concurrent; the
 * message map is a plain HashMap.
 */
package com.drabelia.android.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.model.JobNotification;
import com.drabelia.android.ui.messaging.model.ReceivedMessageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationState extends BroadcastReceiver {
    public static final String KEY_NOTIFICATION_TYPE = "notification_type";
    /**
     * These type codes also serve as PendingIntent request codes. SHIFT_CHANGED has no case in
     * onReceive, so its broadcast clears nothing.
     */
    public static final int JOB_ADDED = 0;
    public static final int OTHER_JOB_NOTIFICATION = 4;
    public static final int MESSAGE = 21;
    public static final int SHIFT_CHANGED = 24;

    /**
     * Keyed by job id; addRemovedJob and addAutoDeclinedJob remove entries by that id.
     */
    private static Map<String, JobNotification> newJobNotifications = new ConcurrentHashMap<>();
    private static Set<String> updatedJobs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static Set<String> removedJobs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static Set<String> autoDeclinedJobs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Sender name mapped to that sender's message bodies, in the order they arrived.
     */
    private static Map<String, List<String>> unreadMessages = new HashMap<>();
    private static ReceivedMessageData latestMessage;

    /**
     * Shown-at times are only stored and returned here; nothing in this class reads them.
     */
    private static long currentNewJobNotificationShownAt;
    private static long currentScheduleChangedNotificationShownAt;

    public static PendingIntent getPendingIntent(Context context, int notificationType) {
        Intent intent = new Intent(context.getApplicationContext(), NotificationState.class);
        intent.putExtra(KEY_NOTIFICATION_TYPE, notificationType);
        // A distinct request code per type keeps each PendingIntent's extras separate
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationType, intent, 0);
    }

    public static long getCurrentNewJobNotificationShownAt() {
        return currentNewJobNotificationShownAt;
    }

    public static void setCurrentNewJobNotificationShownAt(long currentNewJobNotificationShownAt) {
        NotificationState.currentNewJobNotificationShownAt = currentNewJobNotificationShownAt;
    }

    public static long getCurrentScheduleChangedNotificationShownAt() {
        return currentScheduleChangedNotificationShownAt;
    }

    public static void setCurrentScheduleChangedNotificationShownAt(long currentScheduleChangedNotificationShownAt) {
        NotificationState.currentScheduleChangedNotificationShownAt = currentScheduleChangedNotificationShownAt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra gives -1, which matches no case and clears nothing.
        int notificationType = intent.getIntExtra(KEY_NOTIFICATION_TYPE, -1);
        switch (notificationType) {
            case JOB_ADDED:
            case OTHER_JOB_NOTIFICATION:
                clearJobNotificationState(intent);
                break;
            case MESSAGE:
                clearNotifiedMessages();
                break;
        }
    }

    /**
     * A null intent clears all four job collections. JOB_ADDED also clears all four. Any other
     * type clears only the three change sets and keeps newJobNotifications.
     */
    public static void clearJobNotificationState(Intent intent) {
        if (intent == null) {
            newJobNotifications.clear();
            updatedJobs.clear();
            removedJobs.clear();
            autoDeclinedJobs.clear();
            return;
        }

        int type = intent.getIntExtra(KEY_NOTIFICATION_TYPE, -1);
        if (type != JOB_ADDED) {
            updatedJobs.clear();
            removedJobs.clear();
            autoDeclinedJobs.clear();
        } else {
            newJobNotifications.clear();
            updatedJobs.clear();
            removedJobs.clear();
            autoDeclinedJobs.clear();
        }
    }

    /**
     * Adds the given map of job notification objects to what is currently in newJobNotifications.
     *
     * @return true if something new has been added, e.g. if this set of job notifications is
     * different or more up to date than the existing ones.
     */
    public static boolean addJobNotifications(Map<String, JobNotification> otherNotifications) {
        ConditionalLog.i("NotificationState", "passed: %s", otherNotifications);
        ConditionalLog.i("NotificationState", "existing: %s", newJobNotifications);
        boolean modified = false;
        for (Map.Entry<String, JobNotification> e : otherNotifications.entrySet()) {
            // put overwrites the old value for the key. modified turns true if any key is new or
            // its value is not equal to the old one. An empty map returns false. Keys missing from
            // the argument stay in the map.
            JobNotification old = newJobNotifications.put(e.getKey(), e.getValue());
            if (old == null || !old.equals(e.getValue())) {
                modified = true;
            }
        }
        ConditionalLog.i("NotificationState", "modified: %b", modified);
        return modified;
    }

    public static void addUpdatedJob(String id) {
        updatedJobs.add(id);
    }

    public static void addRemovedJob(String id) {
        removedJobs.add(id);
        // should always be removed from the updated set
        updatedJobs.remove(id);
        newJobNotifications.remove(id);
    }

    public static void addAutoDeclinedJob(String id) {
        autoDeclinedJobs.add(id);
        // should always be removed from the updated set
        updatedJobs.remove(id);
        newJobNotifications.remove(id);
    }

    public static Map<String, JobNotification> getNotifiedJobs() {
        return newJobNotifications;
    }

    /**
     * Counts an id once per set. The add methods clear updatedJobs of an id but not removedJobs or
     * autoDeclinedJobs, so an id in both of those counts twice here and once in
     * getUniqueChangedJobsCount.
     */
    public static int getChangeCount() {
        return updatedJobs.size() + removedJobs.size() + autoDeclinedJobs.size();
    }

    public static int getUniqueChangedJobsCount() {
        // The argument is only an initial capacity; the set removes duplicates across the three
        // sets.
        Set<String> combo = new HashSet<>(getChangeCount());
        combo.addAll(updatedJobs);
        combo.addAll(removedJobs);
        combo.addAll(autoDeclinedJobs);
        return combo.size();
    }

    /**
     * Lines come in a fixed order: auto-declined, removed, updated. A set with one id gives a line
     * naming that id; a larger set gives a plural line with its size. If all sets are empty, the
     * list is empty.
     */
    public static List<String> getChangeLines(Context context) {
        ArrayList<String> result = new ArrayList<>();
        if (autoDeclinedJobs.size() > 0) {
            if (autoDeclinedJobs.size() == 1) {
                result.add(context.getResources().getString(R.string.job_id_auto_declined, autoDeclinedJobs.iterator().next()));
            } else {
                result.add(context.getResources().getQuantityString(R.plurals.jobs_auto_declined, autoDeclinedJobs.size(), autoDeclinedJobs.size()));
            }
        }
        if (removedJobs.size() > 0) {
            if (removedJobs.size() == 1) {
                result.add(context.getResources().getString(R.string.job_id_removed, removedJobs.iterator().next()));
            } else {
                result.add(context.getResources().getQuantityString(R.plurals.jobs_removed, removedJobs.size(), removedJobs.size()));
            }
        }
        if (updatedJobs.size() > 0) {
            if (updatedJobs.size() == 1) {
                result.add(context.getResources().getString(R.string.job_id_updated, updatedJobs.iterator().next()));
            } else {
                result.add(context.getResources().getQuantityString(R.plurals.jobs_updated, updatedJobs.size(), updatedJobs.size()));
            }
        }
        return result;
    }

    public static void populateScheduleUpdateInboxLines(NotificationCompat.InboxStyle style, Context context) {
        for (String line : getChangeLines(context)) {
            style.addLine(line);
        }
    }

    /**
     * Uses the unique count, so a job in two sets counts as one change.
     * getScheduleUpdateContentText returns the same text.
     */
    public static CharSequence getScheduleUpdateTickerText() {
        int count = NotificationState.getUniqueChangedJobsCount();
        return App.get().getResources().getQuantityString(R.plurals.notification_schedule_updated, count, count);
    }

    public static CharSequence getScheduleUpdateContentText() {
        return getScheduleUpdateTickerText();
    }

    /**
     * Acts only if the job was in removedJobs: a job removed and then assigned again is reported
     * as updated. An id not in removedJobs changes nothing.
     */
    public static void addAssignedJob(String jobId) {
        if (removedJobs.remove(jobId)) {
            updatedJobs.add(jobId);
        }
    }

    public static boolean hasChanges() {
        return getChangeCount() > 0;
    }

    public static void clearNotifiedMessages() {
        unreadMessages.clear();
        latestMessage = null;
    }

    /**
     * The key comes from getSenderName but the body from the body field. A new list is created for
     * a sender seen for the first time, or one whose list is null.
     */
    public static void putMessagingMessage(ReceivedMessageData data) {
        List<String> messages = null;
        if (unreadMessages.containsKey(data.getSenderName())) {
            messages = unreadMessages.get(data.getSenderName());
        }
        if (messages == null) {
            messages = new ArrayList<>();
            unreadMessages.put(data.getSenderName(), messages);
        }
        messages.add(data.body);
        latestMessage = data;
    }

    public static CharSequence getMessageTickerText() {
        if (latestMessage != null) {
            return latestMessage.getSenderName() + ": " + latestMessage.getBody();
        }
        return App.get().getString(R.string.notification_new_message);
    }

    public static CharSequence getMessageContentText() {
        return getMessageTickerText();
    }

    /**
     * Counts senders, not messages: three messages from two senders gives 2, the same value as
     * getUnreadMessageCount.
     */
    public static CharSequence getMessageBigTitleText() {
        return App.get().getResources().getQuantityString(R.plurals.messaging_notification_new_message, unreadMessages.size(), unreadMessages.size());
    }

    public static void populateMessageInboxLines(NotificationCompat.InboxStyle style, Context context) {
        for (String sender : unreadMessages.keySet()) {
            // Shows the sender's first message. With four messages from one sender, the extra
            // string gets count - 1 = 3. Html.fromHtml turns any markup in the formatted string
            // into styled text.
            String senderText = context.getResources().getString(R.string.messaging_notification_sender_messages, sender, unreadMessages.get(sender).iterator().next());
            int count = unreadMessages.get(sender).size();
            if (count > 1) {
                senderText += " ";
                senderText += context.getResources().getString(R.string.messaging_notification_sender_messages_additional, count - 1);
            }
            //noinspection deprecation
            style.addLine(Html.fromHtml(senderText));
        }
    }

    public static int getUnreadMessageCount() {
        return unreadMessages.size();
    }
}
