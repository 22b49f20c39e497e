/*
 * Uploads stored position beacons to the telemetry endpoint in batches of up to 100, oldest first,
 * each wrapped in one Octane2 message that carries the device id and session token. After each
 * successful post the batch rows get one shared sent time. The unsent rows are then counted again
 * to decide whether to loop, and sent rows whose effective time is more than 15 minutes old are
 * deleted. The number of points posted is added to the stored locations-sent count when the unsent
 * count reaches zero or a post fails, and every exit path calls finishService.
 */
package com.drabelia.android.service;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.Installation;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.BeaconDao;
import com.drabelia.android.model.Beacon;
import com.drabelia.android.model.Octane2;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.ConnectivityManager;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.SyncLogger;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import retrofit.RetrofitError;

public class UploadDataService extends JobIntentService {
  private static final String TAG = "vwork.UploadDataService";

  /**
   * JobIntentService needs one fixed job id per service class; enqueueWork always passes this one.
   */
  private static int JOB_ID = 2000;
  private boolean shouldLogSyncErrors;

  @Override
  public void onCreate() {
    super.onCreate();

    ConditionalLog.i(TAG, "---------- Upload Service begin");
    // Read once per service instance and used by every SyncLogger call below.
    shouldLogSyncErrors = new PrefsHelper(this).isSyncLoggingEnabled();
  }

  @Override
  public void onDestroy() {
    ConditionalLog.i(TAG, "---------- Upload service done.");
    super.onDestroy();
  }


  public static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, UploadDataService.class, JOB_ID, work);
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    // This check only writes log messages; the upload loop below still runs.
    NetworkInfo networkInfo = ConnectivityManager.getNetworkInfo();
    if (networkInfo == null || !networkInfo.isConnected()) {
      ConditionalLog.i(TAG, "No network. Unable to upload position data");
      SyncLogger.log(shouldLogSyncErrors, "No network. unable to upload position data.", null);
    }

    PrefsHelper prefsHelper = new PrefsHelper(this);

    Octane2 octane = new Octane2();
    // The header is filled once and reused for every batch; only the beacon list is replaced on
    // each pass.
    octane.header.device_id = Installation.id(getApplicationContext());
    octane.header.session = prefsHelper.getAccessToken();

    BeaconDao beaconDao = (BeaconDao) Daos.get(Beacon.class);
    long positionCount = 0;
    try {
      // This first count covers all beacon rows, sent or not; if they are all sent, the first
      // query comes back empty and the service finishes. If counting throws, the count stays 0 and
      // the loop is skipped.
      positionCount = beaconDao.countOf();
    } catch (SQLException e) {
      e.printStackTrace();
    }

    long pointsSent = 0;
    while (positionCount > 0) {

      Collection<Beacon> positions = null;

      try {
        QueryBuilder<Beacon, Long> queryBuilder = beaconDao.queryBuilder();
        // Takes up to 100 of the oldest rows with no sent time, so each batch continues where the
        // previous one stopped.
        queryBuilder.limit(100L);
        queryBuilder.orderBy("effective_at", true);
        queryBuilder.where().isNull("sent");
        positions = queryBuilder.query();
      } catch (SQLException e) {
        e.printStackTrace();
        ConditionalLog.i(TAG, "Exception uploading positions:", e);
        SyncLogger.log(shouldLogSyncErrors, "Exception uploading positions:", e);
        finishService();
        return;
      }

      if (positions.size() == 0) {
        // finished. no more positions to send
        ConditionalLog.i(TAG, "No positions to send");
        finishService();
        return;
      }

      octane.beacons.clear();
      octane.beacons.addAll(positions);

      long highWater = 0;

      for (Beacon bps : positions) {
        if (bps.effective_at.getTime() > highWater)
          highWater = bps.effective_at.getTime();
      }

      try {
        VworkServiceInstance.setTelemetryEndpoint(HttpUtil.buildEndpoint(prefsHelper));
        // On a RetrofitError the batch keeps a null sent time, so a later run picks it up again.
        VworkServiceInstance.getTelemetryService().postTelemetry(octane);
        pointsSent += positions.size();
        prefsHelper.setLastLocationSentTime(System.currentTimeMillis());
      } catch (RetrofitError e) {
        ConditionalLog.e(TAG, "Unable to send position data: ", e);
        SyncLogger.log(shouldLogSyncErrors, "Unable to send position data:", e);
        e.printStackTrace();
        // Adds only the batches that were posted before this failure in the current run.
        prefsHelper.setLocationsSent(prefsHelper.getLocationsSent() + pointsSent);
        finishService();
        return;
      }

      // mark the sent positions
      Date now = new Date();
      try {
        for (Beacon p : positions) {
          p.sent = now;
          beaconDao.update(p);
        }
        App.bus().post(positions);
        ConditionalLog.i(TAG, "Remaining beacons: " + Daos.get(Beacon.class).countOf());
      } catch (SQLException e) {
        e.printStackTrace();
        ConditionalLog.e(TAG, "Caught exception updating beacons: ", e);
        SyncLogger.log(shouldLogSyncErrors, "Caught exception updating beacons:", e);
      }

      // count the positions still unsent
      try {
        final QueryBuilder<Beacon, Long> queryBuilder = beaconDao.queryBuilder();
        queryBuilder.orderBy("effective_at", true);
        final Where<Beacon, Long> where = queryBuilder.where();
        where.isNull("sent");
        // The unsent count decides whether the loop continues; on an SQLException it keeps its
        // previous value.
        positionCount = queryBuilder.countOf();

        // remove sent data older than 15 minutes
        final Date purge = new Date(System.currentTimeMillis() - 15 * DateUtils.MINUTE_IN_MILLIS);
        DeleteBuilder<Beacon, Long> deleteBuilder = beaconDao.deleteBuilder();
        Where<Beacon, Long> deleteWhere = deleteBuilder.where();
        deleteWhere.and(deleteWhere.isNotNull("sent"), deleteWhere.lt("effective_at", purge));
        deleteBuilder.delete();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    // This is reached only when the unsent count drops to 0. Every earlier return, except a failed
    // post, skips adding pointsSent.
    prefsHelper.setLocationsSent(prefsHelper.getLocationsSent() + pointsSent);
    finishService();
  }

  private void finishService() {
    ConditionalLog.i(TAG, "**** Upload task complete.");
    stopSelf();
  }
}
