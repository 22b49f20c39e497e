/*
 * Builds, posts and cancels the app's status-bar notifications, and registers the notification
 * channels they need on Android 8.0 and later. The job, schedule-change and message notifications
 * take their counts, text, inbox lines and dismiss actions from NotificationState, and read
 * PrefsHelper to decide on vibration, sound and insistent alerts. The job and schedule paths
 * record when they last posted, so a repost within five seconds stays silent.
 * showChangeNotifications first calls notifyUnseenJobs with null to refresh the job summary.
 * notifyShiftChange registers its own channel before posting, while the other channels come from
 * createChannels.
 */
package com.drabelia.android.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.drabelia.android.R;
import com.drabelia.android.model.JobNotification;
import com.drabelia.android.service.NotificationState;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.MessagingActivity;

import java.util.Map;

public class Notifier {

    /**
     * Each channel id also serves as the user-visible channel name in createChannels, except
     * CHANNEL_ID_OTHER, which is shown as "Other". Changing a string after release registers a
     * separate channel instead of renaming the existing one.
     */
    public static final String CHANNEL_ID_NEW_JOBS = "New jobs assigned";
    public static final String CHANNEL_ID_DELETED_JOB = "Job deleted";
    public static final String CHANNEL_ID_UPDATED_JOBS = "Jobs updated";
    public static final String CHANNEL_ID_OTHER = "snap map channel";
    public static final String CHANNEL_ID_NEW_MESSAGES = "New messages";
    public static final String CHANNEL_ID_SHIFT_CHANGED = "Shift changed";

    /**
     * These ids are passed to NotificationManager.notify and cancel, so posting again under the
     * same id replaces the notification already shown. They must stay distinct from one another.
     */
    public static final int UNSEEN_JOBS_NOTIFICATION_ID = 100;
    public static final int POSITION_TRACKER_NOTIFICATION_ID = 200;
    public static final int JOBS_CHANGED_NOTIFICATION_ID = 300;
    public static final int NEW_MESSAGES_NOTIFICATION_ID = 400;
    /**
     * notifyShiftChange uses this value both as its notification id and as its PendingIntent
     * request code.
     */
    private static final int SHIFT_STATE_CHANGE_NOTIFICATION_ID = 500;

    /**
     * Merges a batch of jobs into NotificationState, then shows one inbox notification listing
     * every job the state still holds. With null it skips the merge and just reposts from the
     * current state, which is how showChangeNotifications refreshes it. It also cancels the
     * notification when no jobs remain.
     */
    public static synchronized void notifyUnseenJobs(Map<String, JobNotification> new_unnotified_jobs, Context context) {
        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PrefsHelper prefs_helper = new PrefsHelper(context);

        // if we have been sent more jobs, then add them to the ones we have not yet shown notificaitons for.
        if( new_unnotified_jobs != null ){
            // This exit comes before the prefs check and the job count, so a false result leaves
            // any notification already on screen unchanged. A null argument bypasses this gate
            // entirely.
            if( !NotificationState.addJobNotifications(new_unnotified_jobs) ){
                return; //just leave here if we did not add to the list.
            }
        }

        // work out how many jobs are in the list of unseen yet.
        Map<String, JobNotification> notified_jobs = NotificationState.getNotifiedJobs();
        // This count covers all jobs still held in NotificationState, not just the new batch.
        long job_count = notified_jobs.size();

        // if turned off in prefs then leave.
        if( !prefs_helper.isJobNotificationsEnabled() ){
            // The merge above has already run by this point, so turning job notifications off does
            // not stop jobs from being recorded in NotificationState.
            return;
        }

        // if we have no unseen jobs, then make sure we have no notification going on.
        if (job_count == 0) {
            cancelNotification(context, UNSEEN_JOBS_NOTIFICATION_ID);
            return;
        }

        // For example, a count of 1 gives "1 New job" and a count of 3 gives "3 New jobs".
        String header = Long.toString(job_count) + " New job" + (job_count == 1 ? "" : "s");

        //get latest timestamp of most recently added job.
        long latest_updated_at = 0;
        // Keeps the largest updated_at in milliseconds, so the notification is stamped with the
        // newest job's time. For jobs at 1000 and 5000 the result is 5000. Every job needs a
        // non-null updated_at. The map cannot be empty here because a count of zero returned
        // earlier.
        for( JobNotification job : notified_jobs.values() ){
            if( job.updated_at.getTime() > latest_updated_at ){
                latest_updated_at = job.updated_at.getTime();
            }
        }

        // showChangeNotifications builds the same component, action and request code with flags 0,
        // so tapping either notification gives the same MainActivity launch.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("notification_type", 0);
        PendingIntent pending_intent = PendingIntent.getActivity(context, 0, intent, 0);

        // Dismissing the notification fires the PendingIntent that NotificationState builds for
        // JOB_ADDED, which lets that class react to the swipe.
        NotificationCompat.Builder builderinbox = new NotificationCompat.Builder(context, CHANNEL_ID_NEW_JOBS)
                .setSmallIcon(R.drawable.ic_status)
                .setTicker(header)
                .setWhen(latest_updated_at)
                        .setContentText(context.getString(R.string.app_name))
                        .setContentTitle(header)
                        .setDeleteIntent(NotificationState.getPendingIntent(context, NotificationState.JOB_ADDED))
                        .setContentIntent(pending_intent)
                        .setColor(context.getResources().getColor(R.color.colorPrimary))
                        .setPriority(Notification.PRIORITY_HIGH);

        // lines
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builderinbox)
                .setBigContentTitle(header)
                .setSummaryText(context.getString(R.string.app_name));

        // Adds one inbox line per unseen job, in the map's iteration order.
        for( JobNotification job : notified_jobs.values() ){
            inboxStyle.addLine(job.toSpannedText(context));
        }

        android.app.Notification not = inboxStyle.build();
        // OR keeps the flags the builder already set. Auto-cancel removes the notification when it
        // is tapped.
        not.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        // flashing blue light
        not.ledARGB = 0xFF0666B1;
        // The LED is lit for 1000 ms and dark for 200 ms. On Android 8.0 and later, light,
        // vibration and sound come from the channel settings applied in createChannel rather than
        // from these fields.
        not.ledOnMS = 1000;
        not.ledOffMS = 200;

        // vibrate or not ?
        long current_time = System.currentTimeMillis();
        // Alert extras are added only when more than 5000 ms have passed since the last post, or
        // on a null refresh call. For example, with the last post at 10000 ms, a batch at 13000 ms
        // (3000 ms later) posts silently, while one at 16000 ms alerts. When the check fails, none
        // of the insistent, vibration or sound fields below are set.
        if( (current_time - NotificationState.getCurrentNewJobNotificationShownAt()) > (5*1000) || new_unnotified_jobs == null) {

            if (prefs_helper.isJobNotificationsInsistentEnabled()) {
                not.flags |= Notification.FLAG_INSISTENT;
            }

            if (prefs_helper.isJobNotificationsVibrateEnabled()) {
                // The first value is a delay and the rest alternate buzz and pause: wait 100 ms,
                // buzz 300, wait 100, buzz 600, wait 100, buzz 100.
                not.vibrate = new long[]{100, 300, 100, 600, 100, 100};
            }

            // are we playing notification sound or not ?
            if (prefs_helper.isJobNotificationsSoundEnabled()) {
                // Plain assignment makes DEFAULT_SOUND the only default, replacing any defaults
                // the builder had set.
                not.defaults = Notification.DEFAULT_SOUND;
                not.audioStreamType = AudioManager.STREAM_NOTIFICATION;
            }
            else{
                not.sound = null;
            }
        }
        // The timestamp is updated on every post, silent ones included, so closely spaced batches
        // keep extending the quiet window. With batches at 0, 4000 and 8000 ms, only the first can
        // alert, because each later gap is 4000 ms.
        NotificationState.setCurrentNewJobNotificationShownAt(current_time);

        // finally display notifications
        mNotificationMgr.notify(UNSEEN_JOBS_NOTIFICATION_ID, not);
    }


    /**
     * With no pending changes in NotificationState, this cancels the schedule-change notification
     * and stops. Otherwise it reposts the unseen-jobs summary and then posts the schedule-change
     * inbox on the caller's channelId, which must already be registered on Android 8.0 and later.
     */
    public static synchronized void showChangeNotifications(Context context, String channelId) {

        // if we have a change, then set the demands changed notification, else cancel the notification
        if (!NotificationState.hasChanges()) {
            cancelNotification(context, JOBS_CHANGED_NOTIFICATION_ID);
            return;
        }
        // A null batch makes notifyUnseenJobs skip its merge gate and its five-second check. So
        // the job summary is reposted and can alert again, or is cancelled if no unseen jobs
        // remain and job notifications are enabled.
        notifyUnseenJobs(null, context);

        PrefsHelper pref_helper = new PrefsHelper(context);

        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("notification_type", 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,0);

        // The ticker, content text and the dismiss action for OTHER_JOB_NOTIFICATION all come from
        // NotificationState, so this method holds no change details of its own.
        NotificationCompat.Builder builderInbox = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_status)
                .setTicker(NotificationState.getScheduleUpdateTickerText())
                .setWhen(System.currentTimeMillis())
                .setContentText(NotificationState.getScheduleUpdateContentText())
                .setContentTitle(context.getString(R.string.notification_schedule_changed))
                .setDeleteIntent(NotificationState.getPendingIntent(context, NotificationState.OTHER_JOB_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setPriority(Notification.PRIORITY_DEFAULT);

        // lines
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builderInbox)
                .setBigContentTitle(NotificationState.getScheduleUpdateTickerText())
                .setSummaryText(context.getString(R.string.app_name));

        // NotificationState writes the per-change lines directly into the inbox style.
        NotificationState.populateScheduleUpdateInboxLines(inboxStyle, context);

        android.app.Notification not = inboxStyle.build();
        not.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        not.ledARGB = 0xFF0666B1;
        not.ledOnMS = 1000;
        not.ledOffMS = 200;

        // vibrate or not ?
        long current_time = System.currentTimeMillis();
        // This uses the same five-second window as the job path, but with its own timestamp and
        // without a bypass. A post 4000 ms after the previous schedule notification stays silent.
        if( (current_time - NotificationState.getCurrentScheduleChangedNotificationShownAt()) > (5*1000)) {

            if (pref_helper.isJobNotificationsInsistentEnabled()) {
                not.flags |= Notification.FLAG_INSISTENT;
            }

            if (pref_helper.isJobNotificationsVibrateEnabled()) {
                not.vibrate = new long[]{100, 300, 100, 600, 100, 100};
            }

            // are we playing notification sound or not ?
            if (pref_helper.isJobNotificationsSoundEnabled()) {
                not.defaults = android.app.Notification.DEFAULT_SOUND;
                // Below API 21 the sound stream is chosen with audioStreamType. From API 21
                // audioAttributes carries the same notification stream as its legacy type, plus a
                // usage and content type.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    not.audioStreamType = AudioManager.STREAM_NOTIFICATION;
                } else {
                    not.audioAttributes = new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                }
            }
            else{
                not.sound = null;
            }
        }
        // The timestamp is stamped on silent posts too, so rapid repeated calls stay quiet.
        NotificationState.setCurrentScheduleChangedNotificationShownAt(current_time);

        // finally display the notifications themselves.
        mNotificationMgr.notify(JOBS_CHANGED_NOTIFICATION_ID, not);
    }



    /**
     * Only the notification is removed; NotificationState is not cleared. A later notifyUnseenJobs
     * call with null would list the same jobs again, unlike cancelMessagingNotification, which
     * also clears its state.
     */
    public static synchronized void clearUnseenJobsNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(UNSEEN_JOBS_NOTIFICATION_ID);
    }


    /**
     * Builds a notification without posting it and returns it to the caller. It uses minimum
     * priority on the CHANNEL_ID_OTHER channel. The flags assignment before the return replaces
     * the builder's flags with FLAG_ONGOING_EVENT alone. FLAG_UPDATE_CURRENT refreshes any
     * matching request-code-0 PendingIntent for this component.
     */
    public static synchronized Notification getGenericNotification(Context context, String pendingNotificationText) {

        // Prepare intent which is triggered when the
        // notification is selected
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


        // Build the notification
        Notification notification = new NotificationCompat.Builder(context,CHANNEL_ID_OTHER)
                .setSmallIcon(R.drawable.ic_status)
                .setTicker(pendingNotificationText)
                .setContentIntent(pIntent)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(pendingNotificationText)
                .setPriority(Notification.PRIORITY_MIN).build();

        // Keep the notification as an ongoing event
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Posts a one-line text notification under the caller's id on CHANNEL_ID_OTHER. A non-null
     * pendingIntent becomes the tap action; null falls back to opening MainActivity. The two
     * branches otherwise build the same notification, and auto-cancel removes it on tap even when
     * ongoing is true.
     */
    public static synchronized void showNotification(Context context,
                                                     String pendingNotificationText,
                                                     int id,
                                                     boolean ongoing,
                                                     PendingIntent pendingIntent) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if( pendingIntent != null ) {

            builder = new NotificationCompat.Builder(context,CHANNEL_ID_OTHER).setSmallIcon(
                    R.drawable.ic_status)
                    .setTicker(pendingNotificationText)
                    .setContentTitle(context.getText(R.string.app_name))
                    .setContentText(pendingNotificationText)
                    .setPriority(Notification.PRIORITY_DEFAULT).
                            setOngoing(ongoing);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
        }
        else{
        //icon appears in device notification bar and right hand corner of notification
            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), 0);
            builder = new NotificationCompat.Builder(context,CHANNEL_ID_OTHER).setSmallIcon(
                    R.drawable.ic_status)
                    .setTicker(pendingNotificationText)
                    .setContentTitle(context.getText(R.string.app_name))
                    .setContentText(pendingNotificationText)
                    .setPriority(Notification.PRIORITY_DEFAULT).
                            setOngoing(ongoing);
            builder.setContentIntent(pIntent);
            builder.setAutoCancel(true);
        }

        Notification notification = builder.build();

        // If no NotificationManager is available, nothing is posted and no error is raised.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(id, notification);
        }
    }

    /**
     * Cancelling an id that is not currently shown has no effect.
     */
    public static synchronized void cancelNotification(Context context, int notificationId) {

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notificationId);
    }

    /**
     * Removes every notification this app has posted, whatever its id, but leaves
     * NotificationState untouched.
     */
    public static synchronized void cancelAllNotifications(Context context) {

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }


    /**
     * Shows the unread-message inbox notification. Unlike the job paths, it has no enable check
     * and no five-second window, so each call can vibrate and sound according to prefs. The title
     * is a plural resource chosen and formatted with the unread count.
     */
    public static synchronized void notifyUnseenMessages(Context context) {

        PrefsHelper prefs_helper = new PrefsHelper(context);
        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MessagingActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("clear_notification", true);
        // TaskStackBuilder adds MessagingActivity's declared parent activities beneath it, so
        // pressing Back after a tap goes to the parent instead of leaving the app.
        PendingIntent pendingIntent= TaskStackBuilder.create(context).addNextIntentWithParentStack(intent).getPendingIntent(0,0);

        NotificationCompat.Builder builderInbox = new NotificationCompat.Builder(context, CHANNEL_ID_NEW_MESSAGES)
                .setSmallIcon(R.drawable.ic_status)
                .setTicker(NotificationState.getMessageTickerText())
                .setWhen(System.currentTimeMillis())
                .setContentText(NotificationState.getMessageContentText())
                .setContentTitle(context.getResources().getQuantityString(R.plurals.notification_new_messages,  NotificationState.getUnreadMessageCount(), NotificationState.getUnreadMessageCount()))
                .setDeleteIntent(NotificationState.getPendingIntent(context, NotificationState.MESSAGE))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setPriority(Notification.PRIORITY_DEFAULT);

        // lines
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builderInbox)
                .setBigContentTitle(NotificationState.getMessageBigTitleText())
                .setSummaryText(context.getString(R.string.app_name));

        // NotificationState fills in the message lines itself.
        NotificationState.populateMessageInboxLines(inboxStyle, context);

        android.app.Notification not = inboxStyle.build();
        not.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        not.ledARGB = 0xFF0666B1;
        not.ledOnMS = 1000;
        not.ledOffMS = 200;

        if(prefs_helper.isJobNotificationsVibrateEnabled()){
            // This pattern is a 100 ms wait, a 100 ms buzz, then a 100 ms wait.
            not.vibrate = new long[]{100, 100, 100};
        }


        // Indicate new messages notification via sound preference
        if (prefs_helper.isJobNotificationsSoundEnabled() ){
            not.audioStreamType = AudioManager.STREAM_NOTIFICATION;
            // The sound is the app's own raw "notify" resource, addressed through an
            // android.resource URI built from the package name and the resource id.
            not.sound = Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.notify);
        }
        else{
            not.sound = null;
        }

        mNotificationMgr.notify(NEW_MESSAGES_NOTIFICATION_ID,not);
    }

    /**
     * This also clears the message record in NotificationState, so the next notifyUnseenMessages
     * call starts from an empty list.
     */
    public static synchronized void cancelMessagingNotification(Context context) {
        cancelNotification(context, NEW_MESSAGES_NOTIFICATION_ID);
        NotificationState.clearNotifiedMessages();
    }

    public static void notifyShiftChange(Context context, boolean isOnShift) {
        PrefsHelper prefs_helper = new PrefsHelper(context);
        createShiftChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("notification_type", NotificationState.SHIFT_CHANGED);
        // Request code 500 keeps this PendingIntent separate from the request-code-0 MainActivity
        // intents. PendingIntent matching ignores extras, so sharing code 0 would return the
        // existing intent with its old notification_type.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, SHIFT_STATE_CHANGE_NOTIFICATION_ID, intent,0);

        // The ticker, content text, big title and accent colour all switch on isOnShift.
        NotificationCompat.Builder builderInbox = new NotificationCompat.Builder(context, CHANNEL_ID_SHIFT_CHANGED)
                .setSmallIcon(R.drawable.ic_status)
                .setTicker(isOnShift ? context.getString(R.string.shift_status_shifted_on) : context.getString(R.string.shift_status_shifted_off) )
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(isOnShift ? context.getString(R.string.shift_status_shifted_on) : context.getString(R.string.shift_status_shifted_off))
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(isOnShift ? R.color.job_in_progress : R.color.ios_penis_pink));

        // lines
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builderInbox)
                .setBigContentTitle(isOnShift? context.getString(R.string.shift_status_shifted_on) : context.getString(R.string.shift_status_shifted_off))
                .setSummaryText(context.getString(R.string.app_name));

        android.app.Notification not = inboxStyle.build();
        not.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        not.ledARGB = 0xFF0666B1;
        not.ledOnMS = 1000;
        not.ledOffMS = 200;

        if(prefs_helper.isJobNotificationsVibrateEnabled()){
            not.vibrate = new long[]{100, 100, 100};
        }

        // Indicate new notification
        if (prefs_helper.isJobNotificationsSoundEnabled() ){
            // OR here keeps any defaults the builder set, unlike the plain assignment in the job
            // and schedule paths.
            not.defaults |= Notification.DEFAULT_SOUND;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                not.audioStreamType = AudioManager.STREAM_NOTIFICATION;
            } else {
                not.audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
            }
        }
        else{
            not.sound = null;
        }

        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMgr.notify(SHIFT_STATE_CHANGE_NOTIFICATION_ID,not);
    }


    /**
     * Registers five channels on Android 8.0 and later and does nothing on earlier versions. The
     * shift channel is registered separately, by createShiftChannel. Repeat calls are harmless,
     * because re-registering an existing id does not reset the user's settings.
     */
    @TargetApi(26)
    @NonNull
    public static synchronized void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(CHANNEL_ID_NEW_JOBS, CHANNEL_ID_NEW_JOBS, NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel channel2 = new NotificationChannel(CHANNEL_ID_DELETED_JOB, CHANNEL_ID_DELETED_JOB, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel channel3 = new NotificationChannel(CHANNEL_ID_UPDATED_JOBS, CHANNEL_ID_UPDATED_JOBS, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel channel4 = new NotificationChannel(CHANNEL_ID_OTHER, "Other", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel channel5 = new NotificationChannel(CHANNEL_ID_NEW_MESSAGES, CHANNEL_ID_NEW_MESSAGES, NotificationManager.IMPORTANCE_DEFAULT);

            createChannel(context, channel1);
            createChannel(context, channel2);
            createChannel(context, channel3);
            createChannel(context, channel4);
            createChannel(context, channel5);
        }
    }


    /**
     * notifyShiftChange calls this on every post, so the shift channel exists even if
     * createChannels never ran.
     */
    @TargetApi(26)
    @NonNull
    public static synchronized void createShiftChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(CHANNEL_ID_SHIFT_CHANGED, CHANNEL_ID_SHIFT_CHANGED, NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, channel1);
        }
    }


    @TargetApi(26)
    @NonNull
    private static synchronized void createChannel(Context context, NotificationChannel channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Configure the channel’s initial settings
            if (mNotificationManager != null) {
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }
}
