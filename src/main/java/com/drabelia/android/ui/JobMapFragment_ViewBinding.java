/*
 * Binds the map fragment's three legend checkboxes from its view by id and clears them again on
 * unbind.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class JobMapFragment_ViewBinding implements Unbinder {
  private JobMapFragment target;

  @UiThread
  public JobMapFragment_ViewBinding(JobMapFragment target, View source) {
    this.target = target;

    // Each lookup throws if the view is missing or is not a CheckBox.
    target.showNewJobs = Utils.findRequiredViewAsType(source, R.id.job_map_legend_not_started, "field 'showNewJobs'", CheckBox.class);
    target.showStartedJobs = Utils.findRequiredViewAsType(source, R.id.job_map_legend_started, "field 'showStartedJobs'", CheckBox.class);
    target.showCompletedJobs = Utils.findRequiredViewAsType(source, R.id.job_map_legend_completed, "field 'showCompletedJobs'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JobMapFragment target = this.target;
    // Unbinding a second time throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.showNewJobs = null;
    target.showStartedJobs = null;
    target.showCompletedJobs = null;
  }
}
