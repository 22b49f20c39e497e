/*
 * Runs the shift-state refresh as a WorkManager job and builds the one-time requests that schedule
 * it. The factories store the sync type, worker index, worker count and job id as input data,
 * skipping negative values, and the sync-type overload adds a tag. `doWork` clears the shift
 * preferences and reports on-shift when the "shift_on_off_enabled" permission is missing.
 * Otherwise it fetches the server shift states and picks one, overrides it with the newest local
 * `ShiftStateUpdate`, and stores the result. It then arms or cancels the auto-shift-on alarm,
 * notifies on a change, and posts the state to the bus.
 */
package com.drabelia.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.ShiftState;
import com.drabelia.android.model.ShiftStateUpdate;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.events.ShiftChangeNotification;
import com.drabelia.android.util.AutoShiftOnReceiver;
import com.drabelia.android.util.Notifier;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShiftStateWorker extends BaseWorker {
    public ShiftStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * -1 leaves out the "workerIndex" key.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder) {
        return getOneTimeWorkRequest(dataBuilder, -1);
    }

    /**
     * Changes the caller's builder by adding "workerIndex" when it is zero or more. The request
     * has no tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data.Builder dataBuilder, int workerIndex) {
        if(workerIndex >= 0)
            dataBuilder.putInt("workerIndex", workerIndex);

        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(ShiftStateWorker.class)
                .setInputData(data)
                .build();
    }

    /**
     * Negative index, count or job id values are left out of the input data, and the sync type
     * supplies the request tag.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(SyncService2.SyncType syncType, int workerIndex,
                                                           int workerCount, long jobId)
    {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("syncType", syncType.getValue());
        if(workerIndex >= 0) dataBuilder.putInt("workerIndex", workerIndex);
        if(workerCount >= 0) dataBuilder.putInt("workerCount", workerCount);
        if(jobId >= 0) dataBuilder.putLong("jobId", jobId);
        Data data = dataBuilder.build();

        return new OneTimeWorkRequest.Builder(ShiftStateWorker.class)
                .setInputData(data)
                .addTag(syncType.getTag())
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Unlike the POD and registration workers, this passes `false` to the progress event.
        super.sendProgressEvent(getInputData(),false);

        // Without the permission no request is made. The user is reported on shift and the shift,
        // modification-time and auto-on preferences are cleared.
        if (!getPrefs().getUserPermissions().contains("shift_on_off_enabled")) {
            App.bus().post(new ShiftChangeNotification(true));
            getPrefs().setOnShift(null);
            getPrefs().setShiftModificationTime(null);
            getPrefs().setAutoShiftOnTime(null);
            return Result.success();
        }

        // Network errors are not caught in this method, unlike the local query below.
        List<ShiftState> shiftStates = (List<ShiftState>) VworkServiceInstance.getConvertedBody(
                VworkServiceInstance.get().getShiftState(getPrefs().getAccessToken()), ShiftState.shiftStateList);
        ConditionalLog.i(TAG, "ShiftState: %s", shiftStates);

        // Ascending `updated_at`, so `get(0)` takes the earliest-updated state. An empty server
        // list makes `get(0)` throw.
        Collections.sort(shiftStates, new Comparator<ShiftState>() {
            @Override
            public int compare(ShiftState lhs, ShiftState rhs) {
                return lhs.updated_at.compareTo(rhs.updated_at);
            }
        });

        ShiftState shiftState = shiftStates.get(0);

        // Newest `update_time` first, so index 0 is the latest local change.
        QueryBuilder<ShiftStateUpdate, ?> qb = Daos.get(ShiftStateUpdate.class).queryBuilder();
        qb.orderBy("update_time", false);

        // If the local query fails, the error is printed and the server state is applied
        // unchanged.
        try {
            List<ShiftStateUpdate> updates = qb.query();
            if (!updates.isEmpty()) {
                ConditionalLog.i(TAG, "Substituting in local shift changes");
                ShiftStateUpdate update = updates.get(0);
                // Case-insensitive "on" means on shift. Every other action means off shift.
                shiftState.shift_on = "on".equalsIgnoreCase(update.getAction());
                shiftState.updated_at = update.start_at;
                shiftState.end_at = update.end_at;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Taken before `setOnShift` overwrites it, so the check at the end compares against the
        // previously stored value.
        boolean currentlyOnShift = getPrefs().isOnShiftWithDefault(shiftState.shift_on);
        getPrefs().setOnShift(shiftState.shift_on);
        getPrefs().setShiftModificationTime(shiftState.updated_at);
        // With an `end_at`, the auto-shift-on time is stored and the alarm is set for it. Without
        // one, both are cleared so no stale alarm fires.
        if (shiftState.end_at != null) {
            getPrefs().setAutoShiftOnTime(shiftState.end_at);
            Calendar cal = Calendar.getInstance();
            cal.setTime(shiftState.end_at);
            AutoShiftOnReceiver.setAlarm(getContext(), cal);
        } else {
            getPrefs().setAutoShiftOnTime(null);
            AutoShiftOnReceiver.cancelAlarm(getContext());
        }
        // Notifies only when the on/off value differs from the stored one, while the bus event is
        // always posted.
        if (currentlyOnShift != shiftState.shift_on) {
            Notifier.notifyShiftChange(getContext(), shiftState.shift_on);
        }
        App.bus().post(new ShiftChangeNotification(shiftState.shift_on));

        ConditionalLog.i(TAG, "doWork Result.success()");
        return Result.success();
    }
}
