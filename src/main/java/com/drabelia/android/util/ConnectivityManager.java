/*
 * Sends queued local updates as soon as a network comes back, and describes the active network for
 * display. registerConnectivityCallback creates the shared instance and registers a system network
 * callback. Each onAvailable starts a background task that counts pending updates in the database.
 * Only when some exist does it ask the sync service chosen in prefs for a send-only sync.
 * getNetworkType and getNetworkInfo read the active network directly and keep no state.
 */
package com.drabelia.android.util;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.DB;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;

public class ConnectivityManager {
  static String TAG = "ConnectivityManager";
  static ConnectivityManager shared;

  // Registers a network callback that sends pending updates when a network becomes available
  public static void registerConnectivityCallback() {
    // Each call replaces the shared instance and registers one more callback with the system.
    shared = new ConnectivityManager();

    shared.registerAsyncTask();
  }

  public void registerAsyncTask() {
    android.net.ConnectivityManager.NetworkCallback networkCallback =
      new android.net.ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          ConditionalLog.i(TAG, "ConnectivityManager onAvailable");
          // A new task is made per call, since an AsyncTask can only be executed once. The count
          // runs in doInBackground and the sync request in onPostExecute.
          new LoadFromDbAsyncTask().execute();
        }

        @Override
        public void onLost(Network network) {
          ConditionalLog.i(TAG, "ConnectivityManager onLost");
        }
      };

    android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) App.get().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // On Nougat and later the callback follows whichever network is the system default. Earlier
    // versions register a request for any network with internet capability, so onAvailable may
    // fire for each such network.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      connectivityManager.registerDefaultNetworkCallback(networkCallback);
    } else {
      NetworkRequest.Builder builder = new NetworkRequest.Builder();

      connectivityManager.registerNetworkCallback(builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
    }
  }

  private class LoadFromDbAsyncTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... voids) {
      long count_pending = DB.countPendingUpdates(App.get().getApplicationContext());
      return count_pending > 0;
    }

    @Override
    protected void onPostExecute(Boolean hasPendingUpdates) {
      // Only trigger a sync send only if there are pending updates
      if (hasPendingUpdates) {
        PrefsHelper prefsHelper = new PrefsHelper(App.get().getApplicationContext());
        // Version 2 sync takes a JOBS_SEND type, while the older service has its own send-only
        // request.
        if (prefsHelper.isSyncVersion2()) {
          SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
        } else {
          SyncService.requestSendOnlySync(App.get().getApplicationContext());
        }
      }
    }
  }

  public static String getNetworkType() {
    NetworkInfo ni = ((android.net.ConnectivityManager) App.get().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

    Context context = App.get().getApplicationContext();
    // With no active network the result is the plain 'none' text, not a wrapped type label.
    if (ni == null) {
      return context.getString(R.string.network_connection_none);
    }

    switch (ni.getType()) {
      case android.net.ConnectivityManager.TYPE_MOBILE:
        // Mobile connections add the subtype name from NetworkInfo to the label. Every type label
        // is wrapped in the same sync_activity_network_type format, and unlisted types fall
        // through to the unknown label.
        return context.getString(R.string.sync_activity_network_type, context.getString(R.string.network_connection_type_mobile, ni.getSubtypeName()));
      case android.net.ConnectivityManager.TYPE_ETHERNET:
        return context.getString(R.string.sync_activity_network_type, context.getString(R.string.network_connection_type_ethernet));
      case android.net.ConnectivityManager.TYPE_BLUETOOTH:
        return context.getString(R.string.sync_activity_network_type, context.getString(R.string.network_connection_type_bluetooth));
      case android.net.ConnectivityManager.TYPE_WIFI:
        return context.getString(R.string.sync_activity_network_type, context.getString(R.string.network_connection_type_wifi));
      case android.net.ConnectivityManager.TYPE_WIMAX:
        return context.getString(R.string.sync_activity_network_type, context.getString(R.string.network_connection_type_wimax));
      default:
        return context.getString(R.string.sync_activity_network_type, context.getString(R.string.network_connection_type_unknown));
    }
  }

  public static NetworkInfo getNetworkInfo() {
    return ((android.net.ConnectivityManager) App.get().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }
}
