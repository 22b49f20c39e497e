package com.drabelia.android.sync;

import android.content.Context;
import android.net.NetworkInfo;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.util.ConnectivityManager;
import com.drabelia.android.util.OperatingHoursHelper;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class SyncState {

  private static final String TAG = "Syncability";

  private static boolean syncRunning = false;

  private static boolean shouldDeferSync = false;
  private static int deferredSyncCount = 0;

  public static boolean shouldSync(Context context, SyncEvents syncEvents, boolean userinitiated){
    PrefsHelper prefs = App.prefs();

    String backgroundDataPolicy = prefs.getBackgroundDataPolicy();

    // Specifies whether a sync is allowed to proceed.
    // If false, this will cancel the sync.
    boolean syncAllowed = false;

    if (shouldDeferSync) {
      deferredSyncCount++;
      ConditionalLog.i(TAG, "Deferred a sync. " +
          "Count is %d", deferredSyncCount);
      return false;
    }

    // Without an access token the user is logged out; report it and abort.
    if (prefs.getAccessToken() == null) {
      ConditionalLog.e(TAG, "User is logged out.");
      String error = context.getString(R.string.sync_error_user_logged_out);
      syncEvents.send(101, error, true);
      if(userinitiated){
        App.get().setSyncException(context.getString(R.string.sync_error_user_logged_out));
      }
      return false;
    }

    // If sync is already running, abort
    if (syncRunning) {
      ConditionalLog.i(TAG, "Another sync is still running.");
      return false;
    }

    // Check network connectivity, return network error if not connected
    NetworkInfo activeNetwork = ConnectivityManager.getNetworkInfo();
    ConditionalLog.i(TAG, "Active network is: " + activeNetwork);
    if (activeNetwork == null || !activeNetwork.isConnected()) {
      ConditionalLog.i(TAG, "Network is not connected.");
      if (userinitiated) {
        App.get().setSyncException(context.getString(R.string.sync_error_network_not_connected));
        syncEvents.send(101,  context.getString(R.string.sync_error_no_data_connection), true);

        try {
          Daos.get(SyncActivityEntry.class).create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_GENERIC, false,
              context.getString(R.string.sync_activity_sync_with_server),
              context.getString(R.string.sync_activity_error_no_connection), null));
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }

      return false;
    }

    // background data policy is 'always'. Allow the job.
    if ("always".equals(backgroundDataPolicy)) {
      ConditionalLog.i(TAG, "Background policy is 'always'.");
      syncAllowed = true;
    }

    // background data policy is 'never'. If the app has focus, allow it.
    // Otherwise, deny.
    if ("never".equals(backgroundDataPolicy)) {
      ConditionalLog.i(TAG, "Background policy is 'never'. App " +
          (App.get().isFocused() ? "has" : "does not have") + " focus. ");
      syncAllowed = App.get().isFocused();
    }

    // If operating hours is enabled and it's during operating hours, allow the job.
    if ("operating_hours".equals(backgroundDataPolicy)) {
      boolean isDuringOperatingHours;

      ConditionalLog.i(TAG, "Background policy is 'operating_hours'.");

      Calendar now = Calendar.getInstance();
      now.setTime(new Date());
      isDuringOperatingHours = OperatingHoursHelper.isDuringOperatingHours(now, prefs);

      if (isDuringOperatingHours) {
        // If operating hours are enabled, allow sync if during operating hours
        syncAllowed = true;
      } else {
        // If not during operating hours, allow the sync if the app is focused
        syncAllowed = App.get().isFocused();
      }
    }

    // If it's not allowed to sync, and the sync is not user-initiated, return.
    // A user-initiated sync proceeds even when the policy disallows it.
    if (!syncAllowed && !userinitiated) {
      return false;
    }

    return true;

  }

  public static boolean shouldSync(SyncService2.SyncType type, boolean userinitiated){

    PrefsHelper prefs = App.prefs();
    Context context = App.get().getApplicationContext();

    String backgroundDataPolicy = prefs.getBackgroundDataPolicy();

    // Specifies whether a sync is allowed to proceed.
    // If false, this will cancel the sync.
    boolean syncAllowed = false;

    if (shouldDeferSync) {
      deferredSyncCount++;
      ConditionalLog.i(TAG, "Deferred a sync. " +
          "Count is %d", deferredSyncCount);
      return false;
    }

    // Without an access token the user is logged out; report it and abort.
    if (prefs.getAccessToken() == null) {
      ConditionalLog.e(TAG, "User is logged out.");

      SyncEvents.sendProgress(type,101,context.getString(R.string.sync_error_user_logged_out),true);
      if(userinitiated){
        App.get().setSyncException(context.getString(R.string.sync_error_user_logged_out));
      }
      return false;
    }

    // If sync is already running, abort
    if (syncRunning) {
      ConditionalLog.i(TAG, "Another sync is still running.");
      return false;
    }

    // Check network connectivity, return network error if not connected
    NetworkInfo activeNetwork = ConnectivityManager.getNetworkInfo();
    ConditionalLog.i(TAG, "Active network is: " + activeNetwork);
    if (activeNetwork == null || !activeNetwork.isConnected()) {
      ConditionalLog.i(TAG, "Network is not connected.");
      if (userinitiated) {
        App.get().setSyncException(context.getString(R.string.sync_error_network_not_connected));
        SyncEvents.sendProgress(type, 101, context.getString(R.string.sync_error_no_data_connection), true);

        try {
          Daos.get(SyncActivityEntry.class).create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_GENERIC, false,
              context.getString(R.string.sync_activity_sync_with_server),
              context.getString(R.string.sync_activity_error_no_connection), null));
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
      return false;
    }

    // background data policy is 'always'. Allow the job.
    if ("always".equals(backgroundDataPolicy)) {
      ConditionalLog.i(TAG, "Background policy is 'always'.");
      syncAllowed = true;
    }

    // background data policy is 'never'. If the app has focus, allow it.
    // Otherwise, deny.
    if ("never".equals(backgroundDataPolicy)) {
      ConditionalLog.i(TAG, "Background policy is 'never'. App " +
          (App.get().isFocused() ? "has" : "does not have") + " focus. ");
      syncAllowed = App.get().isFocused();
    }

    // If operating hours is enabled and it's during operating hours, allow the job.
    if ("operating_hours".equals(backgroundDataPolicy)) {
      boolean isDuringOperatingHours;

      ConditionalLog.i(TAG, "Background policy is 'operating_hours'.");

      Calendar now = Calendar.getInstance();
      now.setTime(new Date());
      isDuringOperatingHours = OperatingHoursHelper.isDuringOperatingHours(now, prefs);

      if (isDuringOperatingHours) {
        // If operating hours are enabled, allow sync if during operating hours
        syncAllowed = true;
      } else {
        // If not during operating hours, allow the sync if the app is focused
        syncAllowed = App.get().isFocused();
      }
    }

    // If it's not allowed to sync, and the sync is not user-initiated, return.
    // A user-initiated sync proceeds even when the policy disallows it.
    if (!syncAllowed && !userinitiated) {
      return false;
    }

    return true;
  }

  public static void setDeferSync(boolean isDeferred) {
    shouldDeferSync = isDeferred;
    if (!shouldDeferSync) {
      if (deferredSyncCount > 0) {
        SyncService.requestGCMSync(App.get());
      }
      deferredSyncCount = 0;
    }
  }

  public static void setSyncRunning(boolean syncRunning) {
    SyncState.syncRunning = syncRunning;
  }

  public static boolean isSyncRunning() {
    return syncRunning;
  }

}
