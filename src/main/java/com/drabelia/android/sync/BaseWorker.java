/*
 * Base for WorkManager sync workers. It gives subclasses app-wide preferences, the sync activity
 * DAO and a permission set cached on first read. It also builds a progress event from the worker's
 * input data.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.SyncActivityEntryDao;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.util.PrefsHelper;

import java.util.HashSet;

public abstract class BaseWorker extends Worker {
    public final String TAG = this.getClass().getSimpleName();
    public final Context context;
    private ResolvableFuture<ListenableWorker.Result> mFuture;
    private SyncEvents syncEvent;
    private HashSet<String> permissions;

    public BaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Progress is workerIndex / workerCount × 100, rounded. Example: index 2 of 4 sends 50, and
     * with both keys missing, -1 / -1 sends 100. The sync type falls back to FULL when the input
     * does not carry one.
     */
    protected void sendProgressEvent(Data input, boolean isSending) {
        ConditionalLog.i(TAG, "doWork BaseWorker:sendProgressEvent");

        final Double done = new Double(input.getInt("workerIndex", -1));
        final Double total = new Double(input.getInt("workerCount", -1));
        Double pctComplete = (done / total) * 100;
        String operation = isSending ? "Sending" : "Receiving";
        int syncTypeInt = input.getInt("syncType", SyncService2.SyncType.FULL.getValue());
        SyncService2.SyncType syncType = SyncService2.SyncType.getSyncType(syncTypeInt);
        SyncEvents.sendProgress(syncType, Math.round(Math.round(pctComplete)), operation, false);
    }

    public Context getContext() {
        return context;
    }

    public SyncActivityEntryDao getSyncActivityDao() {
        return (SyncActivityEntryDao) Daos.get(SyncActivityEntry.class);
    }

    public PrefsHelper getPrefs() {
        return App.prefs();
    }

    public SyncEvents getSyncEvent() { return syncEvent; }

    /**
     * Read once per worker instance; later preference changes are not picked up.
     */
    public HashSet<String> getPermissions() {
        if (permissions == null) {
            permissions = getPrefs().getUserPermissions();
        }
        return permissions;
    }
}
