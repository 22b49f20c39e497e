/*
 * Turns a sync request into WorkManager jobs: each SyncType picks its workers and chains them, and
 * every worker request gets the same sync type and job id. LOGIN and FULL run four stages, where
 * the requests in a stage run side by side and a stage starts only after the previous one
 * succeeds. The other types enqueue a single named chain that replaces any earlier chain of the
 * same type. Every type except LAUNCH calls startSyncEvents to announce the start and mark
 * SyncState as running, and LOGIN, FULL and JOBS_SEND first ask SyncState whether to sync at all.
 * The query methods read WorkManager status back through the type's tag.
 */
package com.drabelia.android.service;

import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Job;
import com.drabelia.android.sync.AssetWorker;
import com.drabelia.android.sync.CannedResponseWorker;
import com.drabelia.android.sync.CompletionWorker;
import com.drabelia.android.sync.CustomerWorker;
import com.drabelia.android.sync.EmailReportWorker;
import com.drabelia.android.sync.HazardTemplateWorker;
import com.drabelia.android.sync.JobCreateWorker;
import com.drabelia.android.sync.JobsWorker;
import com.drabelia.android.sync.MessagingFetchWorker;
import com.drabelia.android.sync.MessagingWorker;
import com.drabelia.android.sync.OrderedJobWorker;
import com.drabelia.android.sync.PODWorker;
import com.drabelia.android.sync.RegistrationWorker;
import com.drabelia.android.sync.ShiftStateWorker;
import com.drabelia.android.sync.StreamingPriceBookWorker;
import com.drabelia.android.sync.SyncEvents;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.sync.UserSessionWorker;
import com.drabelia.android.ui.events.SyncStartedEvent;
import com.drabelia.android.util.CustomFieldFileManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SyncService2 {

  /**
   * Unique-work names, one per SyncType, returned by getTag. doSync passes them to
   * beginUniqueWork, so a new request of one type replaces a queued or running chain of that same
   * type only.
   */
  private static final String LOGIN_SYNC_REQUEST = "com.drabelia.android.SyncService2.LoginSyncRequest";
  private static final String LAUNCH_SYNC_REQUEST = "com.drabelia.android.SyncService2.LaunchSyncRequest";
  private static final String FULL_SYNC_REQUEST = "com.drabelia.android.SyncService2.FullSyncRequest";
  private static final String JOB_UPDATE_SYNC_REQUEST =  "com.drabelia.android.SyncService.UpdateSingleJobSyncRequest";
  private static final String JOB_DELETE_SYNC_REQUEST = "com.drabelia.android.SyncService.DeleteSingleJobSyncRequest";
  private static final String JOBS_SEND_SYNC_REQUEST = "com.drabelia.android.SyncService2.JobsSendSyncRequest";
  private static final String SHIFT_GET_SYNC_REQUEST = "com.drabelia.android.SyncService2.ShiftGetSyncRequest";

  /**
   * Sync kinds with a stable integer code, so a type can be passed around as an int and restored
   * with getSyncType.
   */
  public enum SyncType {

    LOGIN(0), LAUNCH(1), FULL(2), JOB_UPDATE(3), JOB_DELETE(4), JOBS_SEND(5), SHIFT_GET(6);

    private final int value;

    SyncType(final int newValue) {
      value = newValue;
    }

    public int getValue() { return value; }


    /**
     * Maps a code back to its type: getSyncType(t.getValue()) returns t for all seven types, and
     * any other code, for example 7 or -1, falls back to FULL.
     */
    public static SyncType getSyncType(final int newValue) {
      switch (newValue) {
        case 0: return LOGIN;
        case 1: return LAUNCH;
        case 2: return FULL;
        case 3: return JOB_UPDATE;
        case 4: return JOB_DELETE;
        case 5: return JOBS_SEND;
        case 6: return SHIFT_GET;
        default: return FULL;
      }
    }

    /**
     * All seven names differ, so chains of different types never replace one another.
     */
    public String getTag() {
      switch (this) {
        case LOGIN:
          return LOGIN_SYNC_REQUEST;
        case LAUNCH:
           return LAUNCH_SYNC_REQUEST;
        case FULL:
          return FULL_SYNC_REQUEST;
        case JOB_DELETE:
          return JOB_DELETE_SYNC_REQUEST;
        case JOB_UPDATE:
          return JOB_UPDATE_SYNC_REQUEST;
        case JOBS_SEND:
          return JOBS_SEND_SYNC_REQUEST;
        case SHIFT_GET:
          return SHIFT_GET_SYNC_REQUEST;
        default:
          return FULL_SYNC_REQUEST;
      }
    }



  }

  /**
   * Uses -1 as the job id when no job is involved. In the JOB_DELETE branch that value fails the
   * jobId > 0 test, so nothing is deleted but the completion worker is still queued.
   */
  public static void doSync(final SyncType syncType) {
    doSync(syncType, -1);
  }

  public static void doSync(final SyncType syncType, final long jobId) {
    WorkManager manager = WorkManager.getInstance(App.get().getApplicationContext());
    switch(syncType) {
      case LOGIN:
      case FULL: {
        // shouldSync can veto a login or full sync; when it does, nothing is announced or queued.
        if (!SyncState.shouldSync(syncType, true)) {
          return;
        }
        // Only LOGIN and FULL pass true here, which also forces a position beacon and sends the
        // starting-progress message.
        startSyncEvents(syncType, true);
        List<OneTimeWorkRequest> request1 = new ArrayList<>(3);
        // Registration runs on every login, and on a full sync only while the stored FCM send flag
        // is false.
        if (syncType == SyncType.LOGIN || !App.prefs().getFCMSendSuccess()) {
          // In this chain the second argument equals the stage index, 0 to 3, and the third
          // argument is 3 for every request.
          request1.add(RegistrationWorker.getOneTimeWorkRequest(syncType, 0, 3, jobId));
        }
        request1.add(JobCreateWorker.getOneTimeWorkRequest(syncType, 0, 3, jobId));
        request1.add(OrderedJobWorker.getOneTimeWorkRequest(syncType, 0, 3, jobId));

        List<OneTimeWorkRequest> request2 = new ArrayList<>(3);
        request2.add(PODWorker.getOneTimeWorkRequest(syncType, 1, 3, jobId));
        request2.add(MessagingWorker.getOneTimeWorkRequest(syncType, 1, 3, jobId));
        request2.add(EmailReportWorker.getOneTimeWorkRequest(syncType, 1, 3, jobId));

        List<OneTimeWorkRequest> request3 = new ArrayList<>(6);
        request3.add(ShiftStateWorker.getOneTimeWorkRequest(syncType, 2, 3, jobId));
        request3.add(HazardTemplateWorker.getOneTimeWorkRequest(syncType, 2, 3, jobId));
        request3.add(JobsWorker.getOneTimeWorkRequest(syncType, 2, 3, jobId));
        request3.add(CustomerWorker.getOneTimeWorkRequest(syncType, 2, 3, jobId));
        request3.add(CannedResponseWorker.getOneTimeWorkRequest(syncType, 2, 3, jobId));
        request3.add(AssetWorker.getOneTimeWorkRequest(syncType, 2, 3, jobId));

        List<OneTimeWorkRequest> request4 = new ArrayList<>(4);
        request4.add(CompletionWorker.getOneTimeWorkRequest(syncType, 3, 3, jobId));
        request4.add(StreamingPriceBookWorker.getOneTimeWorkRequest(syncType, 3, 3, jobId));
        request4.add(MessagingFetchWorker.getOneTimeWorkRequest(syncType,3, 3, jobId));

        // Each list passed to beginWith or then runs its requests in parallel, and the next list
        // starts only when all requests in the previous one succeed; if one fails, WorkManager
        // fails the later stages too. This chain has no unique name, so a later LOGIN or FULL call
        // does not replace it.
        manager.beginWith(request1)
            .then(request2)
            .then(request3)
            .then(request4)
            .enqueue();
      }
      break;
      case LAUNCH: {
        // LAUNCH only re-runs registration: it skips shouldSync and startSyncEvents and passes -1
        // for both numeric arguments.
        manager.beginUniqueWork(syncType.getTag(), ExistingWorkPolicy.REPLACE, RegistrationWorker.getOneTimeWorkRequest(syncType, -1, -1, jobId)).enqueue();
      }
      break;
      case JOB_DELETE: {
        startSyncEvents(syncType, false);
        try {
          // The job row and its custom-field files are removed synchronously in this method,
          // before any worker runs. A job id of 0 or less, or an id with no row, skips the
          // removal.
          if (jobId > 0) {
            Job job = Daos.get(Job.class).queryForId(jobId);
            if (job != null) {
              Daos.get(Job.class).delete(job);
              CustomFieldFileManager fileManager = new CustomFieldFileManager();
              for (CustomField customField : job.getCustom_fields()) {
                fileManager.deleteAllFiles(customField);
              }
            }
          }
        } catch (SQLException e) {
          e.printStackTrace();
        } finally {
          // Sits in finally, so the completion worker is queued even when the lookup or the delete
          // throws an SQLException.
          manager.beginUniqueWork(syncType.getTag(), ExistingWorkPolicy.REPLACE, CompletionWorker.getOneTimeWorkRequest(syncType, 0, 0, jobId)).enqueue();
        }
      }
      break;
      case JOB_UPDATE: {
        startSyncEvents(syncType, false);
        // Each request depends on the one before it, so the five steps run one at a time in this
        // order, all with the same argument pair 0, 5.
        manager.beginUniqueWork(syncType.getTag(), ExistingWorkPolicy.REPLACE, UserSessionWorker.getOneTimeWorkRequest(syncType, 0, 5, jobId))
            .then(JobsWorker.getOneTimeWorkRequest(syncType, 0, 5, jobId))
            .then(CustomerWorker.getOneTimeWorkRequest(syncType, 0, 5, jobId))
            .then(StreamingPriceBookWorker.getOneTimeWorkRequest(syncType, 0, 5, jobId))
            .then(CompletionWorker.getOneTimeWorkRequest(syncType, 0, 5, jobId))
            .enqueue();
      }
      break;
      case JOBS_SEND: {
        if (!SyncState.shouldSync(syncType, true)) {
          return;
        }
        startSyncEvents(syncType, false);
        // Outgoing data is sent in this fixed order, one worker after another, with
        // CompletionWorker last.
        manager.beginUniqueWork(syncType.getTag(), ExistingWorkPolicy.REPLACE, JobCreateWorker.getOneTimeWorkRequest(syncType, 0, 6, jobId))
            .then(PODWorker.getOneTimeWorkRequest(syncType, 0, 6, jobId))
            .then(MessagingWorker.getOneTimeWorkRequest(syncType, 0, 6, jobId))
            .then(OrderedJobWorker.getOneTimeWorkRequest(syncType, 0, 6, jobId))
            .then(EmailReportWorker.getOneTimeWorkRequest(syncType, 0, 6, jobId))
            .then(CompletionWorker.getOneTimeWorkRequest(syncType, 0, 6, jobId))
            .enqueue();
      }
      break;
      case SHIFT_GET:
        startSyncEvents(syncType, false);
        manager.beginUniqueWork(syncType.getTag(), ExistingWorkPolicy.REPLACE, UserSessionWorker.getOneTimeWorkRequest(syncType, 0, 3, jobId))
            .then(ShiftStateWorker.getOneTimeWorkRequest(syncType, 0, 3, jobId))
            .then(CompletionWorker.getOneTimeWorkRequest(syncType, 0, 3, jobId))
            .enqueue();
      break;

    }

  }


  /**
   * Announces a sync start three ways, in this order: a broadcast, the SyncState running flag and
   * a bus event. The beacon and the progress message are added only when showNotification is true.
   */
  private static void startSyncEvents(SyncType syncType, boolean showNotification) {
    if (showNotification) {
      PositionTrackerService.forceBeaconIfInOperatingHours(App.get().getApplicationContext());
      String message = App.get().getApplicationContext().getString(R.string.sync_progress_starting_sync);
      SyncEvents.sendProgress(syncType, 0, message, false);
    }
    App.get().getApplicationContext().sendBroadcast(new Intent("com.drabelia.android.SyncService.SyncStartEvent"));
    SyncState.setSyncRunning(true);
    App.bus().post(new SyncStartedEvent());
  }


  /**
   * Returns status only for chains queued through beginUniqueWork under the type's tag. LOGIN and
   * FULL are queued without a unique name, so for them the list is empty.
   */
  public static ListenableFuture<List<WorkInfo>> getWorkInfosBySyncType(final SyncType syncType) {
    WorkManager manager = WorkManager.getInstance(App.get().getApplicationContext());
    manager.getWorkInfosForUniqueWork(syncType.getTag());
    manager.getWorkInfosByTag(syncType.getTag());
    return manager.getWorkInfosForUniqueWork(syncType.getTag());

  }

  /**
   * Observes requests by tag, not by unique-work name. beginUniqueWork does not tag requests, so
   * the matches depend on tags given to each request when it was built.
   */
  public static LiveData<List<WorkInfo>> getWorkInfosBySyncTypeLiveData(final SyncType syncType) {
    WorkManager manager = WorkManager.getInstance(App.get().getApplicationContext());
    manager.getWorkInfosForUniqueWork(syncType.getTag());
    manager.getWorkInfosByTag(syncType.getTag());
    return manager.getWorkInfosByTagLiveData(syncType.getTag());

  }


}
