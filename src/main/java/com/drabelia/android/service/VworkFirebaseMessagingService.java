/*
 * Handles push messages from Firebase Cloud Messaging. onMessageReceived wakes the screen and
 * drops messages addressed to another user. It then routes by the "type" field to a job, shift or
 * full sync request, marks the job row as updated, and finally either passes "mx" messages to the
 * messaging presenter or stores a sync activity entry and may show a change notification.
 * onNewToken registers the refreshed token with the server, and onDeletedMessages falls back to a
 * full sync.
 */
package com.drabelia.android.service;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.JobDao;
import com.drabelia.android.db.dao.SyncActivityEntryDao;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.Device;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.events.SyncActivityAddedEvent;
import com.drabelia.android.ui.messaging.MessagingPresenterImpl;
import com.drabelia.android.util.Notifier;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;

import retrofit.RetrofitError;

public class VworkFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "VworkFirebaseMessaging";
	/**
	 * Types the service reacts to; a type outside this set and not matched by the sets below is
	 * logged and dropped before any database work.
	 */
	private static final HashSet<String> KNOWN_MESSAGE_TYPES = new HashSet<>();
	/**
	 * Created lazily on the first message and then reused by this service instance; only the user
	 * id is read from it.
	 */
	private PrefsHelper prefs = null;
	/**
	 * Types that remove a job locally: a single-job delete when the job id parses, a full sync
	 * otherwise.
	 */
	private static final HashSet<String> DELETE_JOB_TYPES;
	private static final HashSet<String> CREATE_UPDATE_JOB_TYPES;

	static {
		// Message types
		KNOWN_MESSAGE_TYPES.add("job_update");
		KNOWN_MESSAGE_TYPES.add("job_removed");
		KNOWN_MESSAGE_TYPES.add("job_destroy");
		KNOWN_MESSAGE_TYPES.add("job_deallocate");
		KNOWN_MESSAGE_TYPES.add("job_assigned");
		KNOWN_MESSAGE_TYPES.add("job_auto_declined");
		KNOWN_MESSAGE_TYPES.add("mx");
		KNOWN_MESSAGE_TYPES.add("shift");

		DELETE_JOB_TYPES = new HashSet<>();
		DELETE_JOB_TYPES.add("job_removed");
		DELETE_JOB_TYPES.add("job_destroy");
		DELETE_JOB_TYPES.add("job_deallocate");
		DELETE_JOB_TYPES.add("job_auto_declined");

		// Types that fetch one job from the server when the job id parses, and a full sync
		// otherwise.
		CREATE_UPDATE_JOB_TYPES = new HashSet<>();
		CREATE_UPDATE_JOB_TYPES.add("job_update");
		CREATE_UPDATE_JOB_TYPES.add("job_assigned");
	}
	@Override
	public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
		Map data = message.getData();
		// Runs before any filtering, so even ignored or foreign-user messages wake the screen.
		wakeUpScreen();

		// Log FCM message from server
		String logString = String.format("Got FCM message: [%s] %s", from, data);
		ConditionalLog.i(TAG, logString);

		if (data == null) {
			return;
		}

		if (prefs == null) {
			prefs = new PrefsHelper(VworkFirebaseMessagingService.this);
		}
		final long userId = prefs.getUserId();

		String type = (String) data.get("type");
		String job_id = (String) data.get("job_id");
		String display_id = (String) data.get("display_id");
		// display_id is only used for user-facing text and falls back to the raw job id.
		if (display_id == null) {
			display_id = job_id;
		}

		final String notificationString = "Got message of type " + type + " for job " + job_id;
		ConditionalLog.i(TAG, notificationString);

		/**
		 * The app should ignore job notifications targeted at other users.
		 */
		String messageUserId = (String) data.get("user_id");
		// -2 marks "no usable user id", so a missing or unparsable user_id lets the message
		// through. Example: "42" while the current user is 7 is ignored, but "abc" parses to -2
		// and is processed.
		long messageUserIdLong = -2;
		// Handle missing or garbled value for optional messageUserId
		if (messageUserId != null) {
			try {
				messageUserIdLong = Long.parseLong(messageUserId);
			}
			catch (Exception e) {
				messageUserIdLong = -2;
			}
		}

		// Check if messageUserId is included in message and message is not for current
		// userId and if so, ignore message
		if (messageUserIdLong != -2 && messageUserIdLong != userId) {
			String loggerString = String.format("userId %d != %d, ignoring message", messageUserIdLong, userId);
			ConditionalLog.i(TAG, loggerString);
			return;
		}

		// Long.parseLong throws for a null or non-numeric job_id, and the catch turns that into a
		// full sync rather than losing the update. The catch also covers failures inside the sync
		// call itself.
		if (CREATE_UPDATE_JOB_TYPES.contains(type)) {

			try {
				final PrefsHelper prefHandler = new PrefsHelper(getApplicationContext());

				// The sync version preference picks SyncService2 or the older SyncService path;
				// each branch below makes the same choice.
				if (prefHandler.isSyncVersion2()) {
					SyncService2.doSync(SyncService2.SyncType.JOB_UPDATE, Long.parseLong(job_id));
				} else{
					SyncService.requestSingleJobFetch(getApplicationContext(), Long.parseLong(job_id));
				}
			} catch (Exception jobIdParseException) {
				SyncService.requestGCMSync(getApplicationContext());
			}
		} else if (DELETE_JOB_TYPES.contains(type)) {
			try {
				final PrefsHelper prefHandler = new PrefsHelper(getApplicationContext());

				if (prefHandler.isSyncVersion2()) {
					SyncService2.doSync(SyncService2.SyncType.JOB_DELETE, Long.parseLong(job_id));
				} else {
					SyncService.requestSingleJobDelete(getApplicationContext(), Long.parseLong(job_id));
				}
			} catch (Exception jobIdParseException) {
				SyncService.requestGCMSync(getApplicationContext());
			}
		} else if (TextUtils.equals("shift", type)) {
			final PrefsHelper prefHandler = new PrefsHelper(getApplicationContext());

			if (prefHandler.isSyncVersion2()) {
				SyncService2.doSync(SyncService2.SyncType.SHIFT_GET);
			} else
				SyncService.requestShiftFetch(getApplicationContext());
		}
		else if (KNOWN_MESSAGE_TYPES.contains(type) && !TextUtils.equals("mx", type)) {
			// Otherwise, trigger a full sync to get the latest state.
			SyncService.requestGCMSync(getApplicationContext());
		}
		else if (TextUtils.equals("mx", type)) {
			// Don't sync for mx messages
		}
		else {
			// Log message type ignored
			ConditionalLog.i(TAG, "Ignoring message type " + type);
			return;
		}

		if (type == null) {
			return;
		}

		// Get prefs
		PrefsHelper prefs = App.prefs();

		// Runs for every handled type, including shift and mx. A null or non-numeric job_id throws
		// NumberFormatException and the flag update is skipped.
		try {
			long jobId = Long.parseLong(job_id);

			// Mark job as updated
			JobDao jobDao = (JobDao) Daos.get(Job.class);
			// Sets the "updated" column only on the row whose _id matches; zero rows change when
			// the job is not stored locally.
			UpdateBuilder<Job, Long> updater = jobDao.updateBuilder();
			updater.where().eq("_id", jobId);
			updater.updateColumnValue("updated", true);
			int rowsUpdated = jobDao.update(updater.prepare());
			String rowUpdatedString = String.format("Mark job %d as updated: %d rows changed", jobId, rowsUpdated);
			ConditionalLog.i(TAG, rowUpdatedString);
		} catch (NumberFormatException e) {
			// Do nothing, as job_id was not a long
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Check for Messaging MX message
		if (TextUtils.equals("mx", type)) {
			// If user has permission, hand off to MessagingPresenter
			if (prefs.getUserPermissions().contains("messaging")) {
				String model = (String) data.get("model");
				String modelString = "Model: " + model;
				ConditionalLog.i(TAG, modelString);

				String action = (String) data.get("action");
				String actionString = "Action: " + action;
				ConditionalLog.i(TAG, actionString);

				String model_data = (String) data.get("model_data");
				String modelDataString = "Model Data: " + model_data;
				ConditionalLog.i(TAG, modelDataString);
				// All three fields must be present before the presenter is called; a partial
				// payload is logged and dropped.
				if (model != null && action != null && model_data != null) {
					// pass to messaging
					MessagingPresenterImpl.get().handleMessage(model, action, model_data);
				}
			}
			else {
				ConditionalLog.i(TAG, "Not handling messaging message, because we don't have permission.");
			}
		} else {
			// Create Sync Activity Entry
			// Determine whether change notifications should be shown
			boolean showExtendedNotifications = prefs.isJobNotificationsEnabled() && prefs.isExtendedNotifications();

			SyncActivityEntry syncActivityEntry = null;

			// Each job type records its display id in NotificationState before showing the grouped
			// notification, then builds an entry. Assignments and updates use the plain server
			// event type, removals and auto-declines the delete type. A shift message leaves the
			// entry null, so nothing is stored.
			if (TextUtils.equals("job_assigned", type)) {
				if (showExtendedNotifications){
					NotificationState.addAssignedJob(display_id);
					Notifier.showChangeNotifications(this, "New jobs assigned");
				}

				syncActivityEntry = new SyncActivityEntry(
						SyncActivityEntry.EVENT_TYPE_FROM_SERVER,
						true, getString(R.string.job_id_assigned, display_id), null, null);
			} else if (TextUtils.equals("job_removed", type) || TextUtils.equals("job_deallocate", type) || TextUtils.equals("job_destroy", type)) {
				if (showExtendedNotifications){
					NotificationState.addRemovedJob(display_id);
					Notifier.showChangeNotifications(this, "Job deleted");
				}
				syncActivityEntry = new SyncActivityEntry(
						SyncActivityEntry.EVENT_TYPE_FROM_SERVER_DELETE,
						true, getString(R.string.job_id_removed, display_id), null, null);
			} else if (TextUtils.equals("job_auto_declined", type)) {
				if (showExtendedNotifications){
					NotificationState.addAutoDeclinedJob(display_id);
					Notifier.showChangeNotifications(this, "snap map channel");
				}
				syncActivityEntry = new SyncActivityEntry(
						SyncActivityEntry.EVENT_TYPE_FROM_SERVER_DELETE,
						true, getString(R.string.job_id_auto_declined, display_id), null, null);
			} else if (TextUtils.equals("job_update", type)) {
				if (showExtendedNotifications){
					NotificationState.addUpdatedJob(display_id);
					Notifier.showChangeNotifications(this, "Jobs updated");
				}

				syncActivityEntry = new SyncActivityEntry(
						SyncActivityEntry.EVENT_TYPE_FROM_SERVER,
						true, getString(R.string.job_id_updated, display_id), null, null);
			}
			// The entry is saved before it is posted on the event bus, so listeners see a stored
			// row; a database failure skips the post.
			if (syncActivityEntry != null) {
				try {
					final SyncActivityEntryDao dao = (SyncActivityEntryDao)Daos.get(SyncActivityEntry.class);
					dao.create(syncActivityEntry);

					App.bus().post(new SyncActivityAddedEvent(syncActivityEntry));
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the new token to the server, keyed by the device's installation id and wrapped under a
	 * "device" key. The stored registration id changes only after a successful upload.
	 */
	@Override
	public void onNewToken(String token) {
		ConditionalLog.i(TAG, "Refreshed token: " + token);
		final PrefsHelper prefs = App.prefs();

		try {
			Device device = new Device(token, App.get().getApplicationContext());
			if (device.token != null && device.token.length() > 0) {
				try {
					final String device_id = device.installation_id;
					Map<String, Object> wrapped = JsonWrapper.wrap("device", device);
					final String access_token = prefs.getAccessToken();
					VworkServiceInstance.get().putDevice(device_id, wrapped, access_token);
					prefs.setFCMSendSuccess(true);
					prefs.setFCMRegistrationId(token);
				} catch (RetrofitError e) {
					prefs.setFCMSendSuccess(false);
					FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
					e.printStackTrace();
				}
			} else {
				// Log device error
				ConditionalLog.i(TAG, "FCM token null or empty");
			}
		} catch (Exception e) {
			prefs.setFCMSendSuccess(false);
			ConditionalLog.i(TAG, "Failed to complete token refresh", e);
		}
	}

	/**
	 * Checks isInteractive on API 20 and up and isScreenOn on older versions. When the screen is
	 * off, it takes a full wake lock that turns the screen on and a partial CPU lock, each with a
	 * 2000 ms timeout so both release themselves.
	 */
	private void wakeUpScreen() {
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		//Check if screen is not on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? !pm.isInteractive() : !pm.isScreenOn()) {
			//Screen is not on. Wake device up
			PowerManager.WakeLock wakeLock = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "vwork:screenlock"
			);
			wakeLock.acquire(2000);

			PowerManager.WakeLock wakeLockCPU = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"vwork:screenlock");
			wakeLockCPU.acquire(2000);
		}
	}

	/**
	 * Firebase calls this when pending messages were dropped, so individual updates may be lost; a
	 * full sync makes up for them.
	 */
	@Override
	public void onDeletedMessages() {
		ConditionalLog.i(TAG, "Received deleted messages");

		// Trigger a server sync to make sure all data is up to date.
		SyncService.requestGCMSync(getApplicationContext());
	}

}
