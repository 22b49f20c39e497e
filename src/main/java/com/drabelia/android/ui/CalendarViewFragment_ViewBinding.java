/*
 * Assigns the fragment's weekView field from the inflated layout and clears it again on unbind.
 */
package com.drabelia.android.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alamkanak.weekview.WeekView;
import com.drabelia.android.R;

public class CalendarViewFragment_ViewBinding implements Unbinder {
  private CalendarViewFragment target;

  @UiThread
  public CalendarViewFragment_ViewBinding(CalendarViewFragment target, View source) {
    this.target = target;

    target.weekView = Utils.findRequiredViewAsType(source, R.id.weekView, "field 'weekView'", WeekView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    CalendarViewFragment target = this.target;
    // A second unbind throws because target was already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.weekView = null;
  }
}
