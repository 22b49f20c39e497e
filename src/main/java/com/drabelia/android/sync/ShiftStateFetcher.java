/*
 * Refreshes the shift on/off state from the server and applies it to preferences, the
 * auto-shift-on alarm and the UI bus. Without the "shift_on_off_enabled" permission, it clears the
 * shift preferences and reports on-shift without calling the server. Otherwise it takes one server
 * state, overrides it with the newest local `ShiftStateUpdate` if any exists, stores it, schedules
 * or cancels the alarm at `end_at`, and notifies only when the stored on/off value changes.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.ShiftState;
import com.drabelia.android.model.ShiftStateUpdate;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.events.ShiftChangeNotification;
import com.drabelia.android.util.AutoShiftOnReceiver;
import com.drabelia.android.util.Notifier;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShiftStateFetcher extends BaseFetcher {

    public ShiftStateFetcher(Context c, SyncEvents events) {
        super(c, events);
    }

    @Override
    public void fetch(float min, float max) throws SQLException {
        // Posts an on-shift notification and nulls the three shift preferences, so the user is
        // treated as on shift with no alarm time.
        if (!getPrefs().getUserPermissions().contains("shift_on_off_enabled")) {
            App.bus().post(new ShiftChangeNotification(true));
            getPrefs().setOnShift(null);
            getPrefs().setShiftModificationTime(null);
            getPrefs().setAutoShiftOnTime(null);
            return;
        }

        List<ShiftState> shiftStates = (List<ShiftState>) VworkServiceInstance.getConvertedBody(
                VworkServiceInstance.get().getShiftState(getPrefs().getAccessToken()), ShiftState.shiftStateList);
        ConditionalLog.i(TAG, "ShiftState: %s", shiftStates);

        // Sorts ascending by `updated_at`, so index 0 below is the state with the earliest
        // `updated_at`. A null `updated_at` throws here, and an empty list makes `get(0)` throw.
        Collections.sort(shiftStates, new Comparator<ShiftState>() {
            @Override
            public int compare(ShiftState lhs, ShiftState rhs) {
                return lhs.updated_at.compareTo(rhs.updated_at);
            }
        });

        ShiftState shiftState = shiftStates.get(0);

        QueryBuilder<ShiftStateUpdate, ?> qb = Daos.get(ShiftStateUpdate.class).queryBuilder();
        // Descending `update_time` makes `updates.get(0)` the newest local change. Its action,
        // start and end replace the server values.
        qb.orderBy("update_time", false);

        List<ShiftStateUpdate> updates = qb.query();
        if (!updates.isEmpty()) {
            ConditionalLog.i(TAG, "Substituting in local shift changes");
            ShiftStateUpdate update = updates.get(0);
            // Any action other than "on" (in any letter case) sets off-shift.
            shiftState.shift_on = "on".equalsIgnoreCase(update.getAction());
            shiftState.updated_at = update.start_at;
            shiftState.end_at = update.end_at;
        }

        // Read before `setOnShift` overwrites it, so the comparison at the end sees the value
        // stored before this fetch.
        boolean currentlyOnShift = getPrefs().isOnShiftWithDefault(shiftState.shift_on);
        getPrefs().setOnShift(shiftState.shift_on);
        getPrefs().setShiftModificationTime(shiftState.updated_at);
        // A non-null `end_at` stores the auto-shift-on time and arms the alarm for that moment.
        // Null clears the time and cancels any alarm.
        if (shiftState.end_at != null) {
            getPrefs().setAutoShiftOnTime(shiftState.end_at);
            Calendar cal = Calendar.getInstance();
            cal.setTime(shiftState.end_at);
            AutoShiftOnReceiver.setAlarm(getContext(), cal);
        } else {
            getPrefs().setAutoShiftOnTime(null);
            AutoShiftOnReceiver.cancelAlarm(getContext());
        }
        // A user notification fires only on an actual change, while the bus event below is posted
        // every time.
        if (currentlyOnShift != shiftState.shift_on) {
            Notifier.notifyShiftChange(getContext(), shiftState.shift_on);
        }
        App.bus().post(new ShiftChangeNotification(shiftState.shift_on));
    }
}
