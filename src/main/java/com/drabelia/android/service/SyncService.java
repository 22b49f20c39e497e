/*
 * Runs background synchronization with the server, one queued intent at a time. The static request
 * methods enqueue an intent whose action selects a routine in onHandleWork. Each routine passes an
 * ordered array of senders and fetchers to runSyncExecutors, which splits 0–100 progress evenly
 * among them and stops at the first exception. The routines share the SyncState running flag, the
 * App sync exception, the preferences and a wakelock held from onCreate, then broadcast and post
 * completion and record the last sync time. After every intent, stored sync activity is trimmed to
 * the newest 50 rows.
 */
package com.drabelia.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.App;
import com.drabelia.android.BuildConfig;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.SyncActivityEntryDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.exception.UserLoggedOutException;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.sync.AssetFetcher;
import com.drabelia.android.sync.CannedResponseFetcher;
import com.drabelia.android.sync.CustomerFetcher;
import com.drabelia.android.sync.EmailReportUpdateSender;
import com.drabelia.android.sync.Fetcher;
import com.drabelia.android.sync.HazardTemplateFetcher;
import com.drabelia.android.sync.JobCreateSender;
import com.drabelia.android.sync.JobFetcher;
import com.drabelia.android.sync.MessagingFetcher;
import com.drabelia.android.sync.MessagingSender;
import com.drabelia.android.sync.OrderedJobUpdateSender;
import com.drabelia.android.sync.PODSender;
import com.drabelia.android.sync.RegistrationSender;
import com.drabelia.android.sync.Sender;
import com.drabelia.android.sync.ShiftStateFetcher;
import com.drabelia.android.sync.StreamingPriceBookFetcher;
import com.drabelia.android.sync.SyncEvents;
import com.drabelia.android.sync.SyncExecutor;
import com.drabelia.android.sync.SyncQueue;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.sync.UserSessionFetcher;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.ui.events.SyncStartedEvent;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.LogoutManager;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.SyncLogger;
import com.drabelia.android.util.Wakelocks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

/**
 * JobIntentService hands each enqueued intent to onHandleWork on a background thread, one after
 * another, so two routines here never run at the same time within this service.
 */
public class SyncService extends JobIntentService {

    private static final String TAG = "SyncService";

    /**
     * onHandleWork compares actions with equalsIgnoreCase. Any action it does not name, including
     * PERIODIC_SYNC and GCM_SYNC_REQUEST, falls to the last branch and runs a full sync with
     * userRequested set to false.
     */
    public static final String PERIODIC_SYNC = "com.drabelia.android.SyncService.PeriodicSync";
    private static final String GCM_SYNC_REQUEST = "com.drabelia.android.SyncService.C2DMSyncRequestedEvent";
    private static final String USER_SYNC_REQUEST = "com.drabelia.android.SyncService.UserSyncRequestedEvent";
    public static final String SEND_ONLY_SYNC_REQUEST = "com.drabelia.android.SyncService.ScheduleFutureSync";
    public static final String SINGLE_JOB_UPDATE = "com.drabelia.android.SyncService.UpdateSingleJob";
    public static final String SINGLE_JOB_DELETE = "com.drabelia.android.SyncService.DeleteSingleJob";
    public static final String REQUEST_FULL_FETCH_SYNC = "com.drabelia.android.SyncService.RequestFullFetchSync";
    private static final String SHIFT = "com.drabelia.android.SyncService.Shift";

    /**
     * The started and complete broadcasts bracket the sync routines so other components can follow
     * sync activity without using the event bus.
     */
    public static final String SYNC_STARTED_BROADCAST = "com.drabelia.android.SyncService.SyncStartEvent";
    public static final String SYNC_COMPLETE_BROADCAST = "com.drabelia.android.SyncService.SyncCompleteEvent";
    public static final String SYNC_CANCELLED_BROADCAST = "com.drabelia.android.SyncService.SyncCancelled";

    /**
     * Acquired under TAG in onCreate. It is released in onDestroy, and also by the single-job,
     * delete and shift routines when they finish.
     */
    private Wakelocks wakelocks;
    private PrefsHelper prefsHelper;
    private SyncActivityEntryDao syncActivityEntryDao;

    /**
     * Every enqueueWork call passes this same id, because JobIntentService expects one job id per
     * service class.
     */
    public static final int JOB_ID = 1000;

    /**
     * Holds a long job id. onHandleWork reads it with a default of 0 when it is missing.
     */
    public static final String EXTRA_JOB_ID = "job_id";


    /**
     * Runs the complete cycle: session check, all senders, then all fetchers. Success or failure
     * is recorded in the activity table. The finally block resets the running flag and publishes
     * completion even when an executor throws.
     */
    private void doFullSync(boolean userRequested, Intent intent, SyncEvents syncEvents) {
        ConditionalLog.i(TAG, String.format("--- Starting sync (periodic: %b)",
                null != intent && PERIODIC_SYNC.equals(intent.getAction())));

        // make sure we can sync now
        if (!SyncState.shouldSync(this, syncEvents, userRequested)) {
            // Ends the service when SyncState refuses the sync, so no executor runs and no
            // completion broadcast is sent.
            stopSelf();
            return;
        }

        PositionTrackerService.forceBeaconIfInOperatingHours(this);

        // Progress 0 is sent before the running flag is set, so listeners see the start before any
        // executor reports.
        syncEvents.send(
            0,
            getString(R.string.sync_progress_starting_sync),
            false
        );

        sendBroadcast(new Intent(SYNC_STARTED_BROADCAST));
        // Once the try block below is entered, the finally block clears this flag. An executor
        // exception therefore never leaves the app marked as syncing.
        SyncState.setSyncRunning(true);

        App.bus().post(new SyncStartedEvent());

        // Pending uploads run as separate work in UploadDataService rather than among the
        // executors below.
        UploadDataService.enqueueWork(this, new Intent(this, UploadDataService.class));

        // The endpoint is rebuilt from preferences on every sync, so a changed server setting
        // applies before the first request.
        VworkServiceInstance.setEndpoint(HttpUtil.buildEndpoint(prefsHelper));

        try {
            // UserSessionFetcher runs first, and the senders run before the fetchers, so local
            // changes are pushed before server data is pulled. Fifteen executors get 100/15 ≈ 6.67
            // progress points each.
            runSyncExecutors(syncEvents, new SyncExecutor[] {
                new UserSessionFetcher(this, syncEvents),
                new RegistrationSender(this, syncEvents),
                new JobCreateSender(this, syncEvents),
                new PODSender(this, syncEvents),
                new MessagingSender(this, syncEvents),
                new OrderedJobUpdateSender(this, syncEvents),
                new EmailReportUpdateSender(this, syncEvents),
                new ShiftStateFetcher(this, syncEvents),
                new HazardTemplateFetcher(this, syncEvents),
                new JobFetcher(this, syncEvents),
                new MessagingFetcher(this, syncEvents),
                new CustomerFetcher(this, syncEvents),
                new StreamingPriceBookFetcher(this, syncEvents),
                new CannedResponseFetcher(this, syncEvents),
                new AssetFetcher(this, syncEvents)
            });

            // Clearing the stored exception only after every executor succeeds keeps an earlier
            // failure visible until a complete sync succeeds.
            App.get().setSyncException(null);

            syncEvents.send(
                100,
                getString(R.string.sync_progress_done),
                false
            );

            // Records the success in the sync activity table. A SQLException here lands in the
            // catch below and is reported like a sync failure.
            syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_GENERIC,
                    true,
                    getString(R.string.sync_activity_sync_with_server),
                    null,
                    null));

        } catch (Exception e) {
            handleSyncException(syncEvents, e);
        } finally {
            // Position tracking is set up again whether the sync succeeded or failed.
            PositionTrackerService.setupPositionTrackingService(this);
            SyncState.setSyncRunning(false);
            App.bus().post(new SyncFinishedEvent());
            prefsHelper.setLastSyncTime(new Date().getTime());
            sendBroadcast(new Intent(SYNC_COMPLETE_BROADCAST));
            ConditionalLog.i(TAG, "--- Sync complete.");
            if (App.get().getSyncErrorMessage() == null) {
                // Progress 101 marks the end of the cycle. It is sent here only when App reports
                // no sync error message; handleSyncException sends its own 101 carrying the error
                // text.
                syncEvents.send(101, null, false);
            }            
        }
    }

    /**
     * Removes a job locally without calling the server. The job is loaded before it is deleted so
     * that its custom fields are still in memory for removing their files.
     */
    private void deleteSingleJob(long jobId, SyncEvents syncEvents) {
        sendBroadcast(new Intent(SYNC_STARTED_BROADCAST));
        SyncState.setSyncRunning(true);
        App.bus().post(new SyncStartedEvent());
        try {         	
        	Job job = Daos.get(Job.class).queryForId(jobId);
        	if (job != null) {
        		Daos.get(Job.class).delete(job);
        		CustomFieldFileManager customFieldFileManager = new CustomFieldFileManager();
        		// Iterates the in-memory job after its row is gone. A null custom field list
        		// throws NullPointerException, which the catch below handles.
        		for (CustomField customField : job.getCustom_fields()) {
					customFieldFileManager.deleteAllFiles(customField);
				}
        	}
        } catch (SQLException e) {
        	// Errors are only printed. The finally block still clears the running flag and
        	// publishes completion, so the UI is never left in a syncing state.
        	e.printStackTrace();
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } finally {
            SyncState.setSyncRunning(false);
            App.bus().post(new SyncFinishedEvent());
            prefsHelper.setLastSyncTime(new Date().getTime());
            sendBroadcast(new Intent(SYNC_COMPLETE_BROADCAST));
            wakelocks.release(TAG);
            ConditionalLog.i(TAG, "--- Sync complete.");
            if (App.get().getSyncErrorMessage() == null) {
                syncEvents.send(101, null, false);
            }            
        }
    }
    
    /**
     * Refreshes one job from the server. The session is checked, then JobFetcher is limited to
     * jobId, and customers and the price book are refreshed. The start, finish and error handling
     * mirror doFullSync.
     */
    private void fetchSingleJob(long jobId, SyncEvents syncEvents) {

        sendBroadcast(new Intent(SYNC_STARTED_BROADCAST));
        SyncState.setSyncRunning(true);
        App.bus().post(new SyncStartedEvent());

        UploadDataService.enqueueWork(this, new Intent(this, UploadDataService.class));

        VworkServiceInstance.setEndpoint(HttpUtil.buildEndpoint(prefsHelper));

        try {
            // With four executors each gets 25 points: JobFetcher starts at 25 and
            // StreamingPriceBookFetcher at 75.
            runSyncExecutors(syncEvents, new SyncExecutor[] {
                new UserSessionFetcher(this, syncEvents),
                new JobFetcher(this, syncEvents, jobId),
                new CustomerFetcher(this, syncEvents),
                new StreamingPriceBookFetcher(this, syncEvents)
            });

            App.get().setSyncException(null);

            syncEvents.send(
                100,
                getString(R.string.sync_progress_done),
                false
            );

            syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_GENERIC,
                    true,
                    getString(R.string.sync_activity_sync_with_server),
                    null,
                    null));

        } catch (Exception e) {
            handleSyncException(syncEvents, e);
        } finally {
            SyncState.setSyncRunning(false);
            App.bus().post(new SyncFinishedEvent());
            prefsHelper.setLastSyncTime(new Date().getTime());
            sendBroadcast(new Intent(SYNC_COMPLETE_BROADCAST));
            wakelocks.release(TAG);
            ConditionalLog.i(TAG, "--- Sync complete.");
            if (App.get().getSyncErrorMessage() == null) {
                syncEvents.send(101, null, false);
            }
        }
    }

    /**
     * Refreshes only the session and shift state, using the same bookkeeping as fetchSingleJob.
     */
    private void refreshShift(SyncEvents syncEvents) {

        sendBroadcast(new Intent(SYNC_STARTED_BROADCAST));
        SyncState.setSyncRunning(true);
        App.bus().post(new SyncStartedEvent());

        UploadDataService.enqueueWork(this, new Intent(this, UploadDataService.class));

        VworkServiceInstance.setEndpoint(HttpUtil.buildEndpoint(prefsHelper));

        try {
            // Two executors get 50 points each, so ShiftStateFetcher reports from 50.
            runSyncExecutors(syncEvents, new SyncExecutor[] {
                new UserSessionFetcher(this, syncEvents),
                new ShiftStateFetcher(this, syncEvents),
            });

            App.get().setSyncException(null);

            syncEvents.send(
                100,
                getString(R.string.sync_progress_done),
                false
            );

            syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_GENERIC,
                    true,
                    getString(R.string.sync_activity_sync_with_server),
                    null,
                    null));

        } catch (Exception e) {
            handleSyncException(syncEvents, e);
        } finally {
            SyncState.setSyncRunning(false);
            App.bus().post(new SyncFinishedEvent());
            prefsHelper.setLastSyncTime(new Date().getTime());
            sendBroadcast(new Intent(SYNC_COMPLETE_BROADCAST));
            wakelocks.release(TAG);
            ConditionalLog.i(TAG, "--- Sync complete.");
            if (App.get().getSyncErrorMessage() == null) {
                syncEvents.send(101, null, false);
            }
        }
    }
    
    /**
     * Pushes local changes only. It does not refresh the session, does not set the running flag,
     * does not send the started broadcast and does not record a success entry.
     */
    private void doSendSync(Intent intent, SyncEvents syncEvents) {

        SyncExecutor[] executors = new SyncExecutor[] {
            new JobCreateSender(this, syncEvents),
            new PODSender(this, syncEvents),
            new MessagingSender(this, syncEvents),
            new OrderedJobUpdateSender(this, syncEvents),
            new EmailReportUpdateSender(this, syncEvents)
        };

        try {
            runSyncExecutors(syncEvents, executors);

            syncEvents.send(
                100,
                getString(R.string.sync_progress_done),
                false
            );

        } catch (Exception e) {
            handleSyncException(syncEvents, e);
            // Any failure queues a user-requested full sync, which goes through the SyncState
            // check and starts with the session fetch.
            SyncService.requestUserSync(this);
        } finally {
            App.bus().post(new SyncFinishedEvent());
            prefsHelper.setLastSyncTime(new Date().getTime());
            sendBroadcast(new Intent(SYNC_COMPLETE_BROADCAST));

            if (App.get().getSyncErrorMessage() == null) {
                syncEvents.send(101, null, false);
            }
        }
    }

    /**
     * Pulls all server data without sending anything. onHandleWork runs it without calling
     * SyncState.shouldSync.
     */
    private void doFullFetchSync(Intent intent, SyncEvents syncEvents) {

        SyncExecutor[] executors = new SyncExecutor[] {
                new ShiftStateFetcher(this, syncEvents),
                new HazardTemplateFetcher(this, syncEvents),
                new JobFetcher(this, syncEvents),
                new MessagingFetcher(this, syncEvents),
                new CustomerFetcher(this, syncEvents),
                new StreamingPriceBookFetcher(this, syncEvents),
                new CannedResponseFetcher(this, syncEvents),
                new AssetFetcher(this, syncEvents)
        };

        try {
            runSyncExecutors(syncEvents, executors);

            syncEvents.send(
                100,
                getString(R.string.sync_progress_done),
                false
            );

        } catch (Exception e) {
            // As with send-only sync, a failure falls back to queuing a full user sync.
            handleSyncException(syncEvents, e);
            SyncService.requestUserSync(this);
        } finally {
            App.bus().post(new SyncFinishedEvent());
            prefsHelper.setLastSyncTime(new Date().getTime());
            sendBroadcast(new Intent(SYNC_COMPLETE_BROADCAST));

            if (App.get().getSyncErrorMessage() == null) {
                syncEvents.send(101, null, false);
            }
        }
    }

    /**
     * A logged-out error triggers a logout with the stored access token and skips all error
     * reporting. Any other error is logged, sent as progress 101 with error text, saved on App and
     * recorded as a failed activity entry.
     */
    private void handleSyncException(SyncEvents syncEvents, Exception e) {
        if (e instanceof UserLoggedOutException) {
            LogoutManager.doLogout(getApplicationContext(), prefsHelper.getAccessToken());
        } else {
            // RetrofitError messages come from HttpUtil; other exceptions use getMessage. If
            // getMessage returns null, the progress text reads "Error: null".
            String message = e instanceof RetrofitError ?
                HttpUtil.getErrorMessage((RetrofitError) e) :
                e.getMessage();

            ConditionalLog.e(TAG, "Sync failed: " + message, e);

            e.printStackTrace();

            syncEvents.send(
                101,
                "Error: " + message,
                true
            );
            App.get().setSyncException(message);

            SyncLogger.log(prefsHelper.isSyncLoggingEnabled(), "Thrown exception while syncing:", e);

            // A failure to write the activity row is ignored, so it cannot hide the sync error
            // already reported.
            try {
                syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_GENERIC,
                        false,
                        getString(R.string.sync_activity_sync_with_server),
                        message,
                        e));
            } catch (SQLException ignore) {
                // no-op
            }
        }
    }

    /**
     * Runs executors in array order and gives each an equal progress share. An exception from send
     * or fetch propagates at once and skips the rest. An executor that is neither a Sender nor a
     * Fetcher is silently skipped.
     */
    private void runSyncExecutors(SyncEvents syncEvents,
                                  SyncExecutor[] executors) throws Exception {

        final float totalPercentPerExecutor = 100.0f / executors.length;

        for (int nIndex = 0; nIndex < executors.length; ++nIndex) {
            SyncExecutor executor = executors[nIndex];
            // The base equals nIndex times the share. With 15 executors, index 3 gives 3/15×100 =
            // 20.0, and index 1 gives 6.67, which the int cast below truncates to 6.
            float baseProgress = nIndex / (float) executors.length * 100f;

            long timeBegin = System.currentTimeMillis();
            if (executor instanceof Sender) {
                syncEvents.send(
                        (int) baseProgress,
                        "Sending",
                        false
                );
                ConditionalLog.i(TAG, "SYNC -> ⧖ | " + executor.getClass().getSimpleName());
                ((Sender) executor).send(baseProgress, totalPercentPerExecutor);
                ConditionalLog.i(TAG, String.format(
                    "SYNC -> √ %dms | %s",
                    System.currentTimeMillis() - timeBegin,
                    executor.getClass().getSimpleName())
                );
            } else if (executor instanceof Fetcher) {
                syncEvents.send(
                        (int) baseProgress,
                        "Receiving",
                        false
                );
                ConditionalLog.i(TAG, "SYNC <- ⧖ | " + executor.getClass().getSimpleName());
                ((Fetcher) executor).fetch(baseProgress, totalPercentPerExecutor);
                ConditionalLog.i(TAG, String.format(
                        "SYNC <- √ %dms | %s",
                        System.currentTimeMillis() - timeBegin,
                        executor.getClass().getSimpleName()));
            }
        }
    }

    /**
     * The no-arg constructor lets the system instantiate the service. The name argument is not
     * stored.
     */
    public SyncService() {
        this(TAG);
    }
    public SyncService(@NonNull String name) {}


    /**
     * Keeps the 50 entries with the newest timestamp and deletes every other row whose _id is not
     * among them.
     */
    private void deleteOldSyncActivity(SyncActivityEntryDao syncActivityEntryDao) {

        List<Long> idsToSave = new ArrayList<>();

        QueryBuilder<SyncActivityEntry, Long> queryBuilder = syncActivityEntryDao.queryBuilder();

        // ask db to only return the id for each value
        queryBuilder.selectColumns("_id");

        // only keep most recent 50 entries
        queryBuilder.limit(50L);
        queryBuilder.orderBy("timestamp", false);

        List<Object[]> results;
        try {
            // The prepared select is run as a raw query with the single column typed as LONG, so
            // each result row is an Object[] whose first element is a Long id.
            results = syncActivityEntryDao.queryRaw(queryBuilder.prepare().getStatement(),
                    new DataType[]{DataType.LONG}).getResults();
            for (Object[] result : results) {
                idsToSave.add((Long) result[0]);
            }

            DeleteBuilder<SyncActivityEntry, Long> deleteBuilder = syncActivityEntryDao.deleteBuilder();
            // The delete keeps exactly the ids collected above, so rows added after that query and
            // not in the list are removed too.
            deleteBuilder.where().notIn("_id", idsToSave);
            ConditionalLog.i(TAG, "Deleted old sync activity rows: " +
                    syncActivityEntryDao.delete(deleteBuilder.prepare()) + ", remaining: " +
                    syncActivityEntryDao.countOf());
        } catch (SQLException e) {
            // A SQLException only skips the trim for this run; the next handled intent tries
            // again.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConditionalLog.i(TAG, "Starting sync");
        // The DAO and preferences are created here because every routine and the trim in
        // onHandleWork use them.
        syncActivityEntryDao = (SyncActivityEntryDao) Daos.get(SyncActivityEntry.class);

        prefsHelper = new PrefsHelper(this);
        wakelocks = new Wakelocks(this);
        // The wakelock is held from service creation and released in onDestroy, so the device
        // stays awake while queued intents are processed.
        wakelocks.acquire(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakelocks.release(TAG);
        ConditionalLog.i(TAG, "Sync service shutdown.");
    }

    /**
     * Queues a full sync that onHandleWork treats as user-requested.
     */
    public static void requestUserSync(Context context) {
        SyncService.enqueueWork(context, SyncService.class, JOB_ID,
            new Intent(context.getApplicationContext(), SyncService.class)
                .setAction(USER_SYNC_REQUEST));
    }

    /**
     * This action has no branch of its own, so it reaches the default full sync with userRequested
     * false.
     */
    public static void requestGCMSync(Context context) {
        SyncService.enqueueWork(context, SyncService.class, JOB_ID,
            new Intent(context.getApplicationContext(), SyncService.class)
                .setAction(GCM_SYNC_REQUEST));
    }

    /**
     * Queues a send-only sync now and also sets an alarm that starts the same intent through
     * PendingIntent.getService 5000 ms later.
     */
    public static void requestSendOnlySync(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), SyncService.class)
                .setAction(SEND_ONLY_SYNC_REQUEST);
        PendingIntent pendingIntent = PendingIntent.getService(
                 context.getApplicationContext(),
                 0,
                 intent,
                 0);

        SyncService.enqueueWork(context, SyncService.class, JOB_ID, intent);

        AlarmManager alarmManager = (AlarmManager)context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the delayed send fires
        // 5 seconds after this call, even while asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 5000, pendingIntent);
    }

    public static void requestSingleJobFetch(Context context, long jobId) {
        // The id is recorded in SyncQueue before the intent is queued, because onHandleWork
        // fetches only when SyncQueue.needToUpdate reports the id.
        SyncQueue.addJobToUpdate(jobId);
        Intent intent = new Intent(context.getApplicationContext(), SyncService.class)
                .setAction(SINGLE_JOB_UPDATE);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        SyncService.enqueueWork(context, SyncService.class, JOB_ID, intent);
    }
    
    public static void requestSingleJobDelete(Context context, long jobId) {
        // The id is queued for deletion, but the delete branch in onHandleWork deletes without
        // consulting SyncQueue.
        SyncQueue.addJobToDelete(jobId);
        Intent intent = new Intent(context.getApplicationContext(), SyncService.class)
                .setAction(SINGLE_JOB_DELETE);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        SyncService.enqueueWork(context, SyncService.class, JOB_ID, intent);
    }

    public static void requestShiftFetch(Context context) {
        SyncService.enqueueWork(context, SyncService.class, JOB_ID,
            new Intent(context.getApplicationContext(), SyncService.class)
                .setAction(SHIFT));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ConditionalLog.i(TAG, "Handling intent: " + intent.getAction());
        SyncEvents syncEvents = new SyncEvents();

        // The current version code is stored for every handled intent, whichever branch runs.
        prefsHelper.setLastSyncVersion(BuildConfig.VERSION_CODE);

        if (SINGLE_JOB_UPDATE.equalsIgnoreCase(intent.getAction())) {
            // A missing extra yields jobId 0, which is still passed to SyncQueue.needToUpdate.
            long jobId = intent.getLongExtra(EXTRA_JOB_ID, 0);
            if (SyncQueue.needToUpdate(jobId)) {
                fetchSingleJob(jobId, syncEvents);
            }
            
        } else if (SINGLE_JOB_DELETE.equalsIgnoreCase(intent.getAction())) {
        	long jobId = intent.getLongExtra(EXTRA_JOB_ID, 0);
        	deleteSingleJob(jobId, syncEvents);
        	
        } else if (SHIFT.equalsIgnoreCase(intent.getAction())) {
            refreshShift(syncEvents);
        } else if (USER_SYNC_REQUEST.equalsIgnoreCase(intent.getAction())) {
            // The user and send-only branches check SyncState with userRequested true. doFullSync
            // then checks again with its own flag.
            if (SyncState.shouldSync(this, syncEvents, true)) {
                doFullSync(true, intent, syncEvents);
            }
        } else if (SEND_ONLY_SYNC_REQUEST.equalsIgnoreCase(intent.getAction())) {
            if (SyncState.shouldSync(this, syncEvents, true)) {
                doSendSync(intent, syncEvents);
            }
        } else if (REQUEST_FULL_FETCH_SYNC.equalsIgnoreCase(intent.getAction())) {
            doFullFetchSync(intent, syncEvents);
        } else {
            if (SyncState.shouldSync(this, syncEvents, true)) {
                doFullSync(false, intent, syncEvents);
            }
        }

        // The trim runs after every branch, including one that did nothing because the SyncState
        // check failed.
        deleteOldSyncActivity(syncActivityEntryDao);

        // Stops the service once this intent is handled, which leads to onDestroy releasing the
        // wakelock.
        stopSelf();
    }
}
