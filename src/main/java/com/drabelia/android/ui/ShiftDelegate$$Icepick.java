/*
 * Writes ShiftDelegate's custom shift-off time and panel expansion flag into a Bundle, and reads
 * them back, under keys with a class-specific prefix. Both save and restore call the superclass,
 * so inherited state travels too.
 */
package com.drabelia.android.ui;

import android.os.Bundle;

import icepick.Injector;

import java.util.Date;

public class ShiftDelegate$$Icepick<T extends ShiftDelegate> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.drabelia.android.ui.ShiftDelegate$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null state means nothing was saved, so the fields keep their current values.
    if (state == null) {
      return;
    }
    target.shiftOffCustomTime = (Date) H.getSerializable(state, "shiftOffCustomTime");
    target.shiftStatusIsExpanded = H.getBoolean(state, "shiftStatusIsExpanded");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "shiftOffCustomTime", target.shiftOffCustomTime);
    H.putBoolean(state, "shiftStatusIsExpanded", target.shiftStatusIsExpanded);
  }
}
