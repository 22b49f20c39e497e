/*
 * Copies the picker's five selected date and time fields into a Bundle and back, each under its
 * field name behind the helper's class-name prefix. Restoring from a null Bundle does nothing, so
 * the fields keep their current values.
 */
package com.drabelia.android.ui.dialog;

import android.os.Bundle;

import icepick.Injector;

public class DateTimePicker$$Icepick<T extends DateTimePicker> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.drabelia.android.ui.dialog.DateTimePicker$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.selectedHour = H.getInt(state, "selectedHour");
    target.selectedMinute = H.getInt(state, "selectedMinute");
    target.selectedDay = H.getInt(state, "selectedDay");
    target.selectedMonth = H.getInt(state, "selectedMonth");
    target.selectedYear = H.getInt(state, "selectedYear");
    // The superclass restores its own state after these fields are set.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass state is written before the five fields, which is the reverse of the order in
    // restore.
    super.save(target, state);
    H.putInt(state, "selectedHour", target.selectedHour);
    H.putInt(state, "selectedMinute", target.selectedMinute);
    H.putInt(state, "selectedDay", target.selectedDay);
    H.putInt(state, "selectedMonth", target.selectedMonth);
    H.putInt(state, "selectedYear", target.selectedYear);
  }
}
