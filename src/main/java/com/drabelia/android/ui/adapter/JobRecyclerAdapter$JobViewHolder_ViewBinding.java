/*
 * Binds a job row's views to a JobViewHolder: the constructor looks up nineteen views in the row
 * by resource id and assigns each to a field of the holder, and unbind sets those same nineteen
 * fields back to null. The constructor must run on the UI thread before the holder reads any of
 * these fields, and unbind works once per binding. Every field assigned in the constructor is
 * cleared in unbind, so both lists must change together when a view is added or removed.
 */
package com.drabelia.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.drabelia.android.ui.component.JobPieChart;

public class JobRecyclerAdapter$JobViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; it becomes null once unbind has run, which is how a repeated unbind is
   * detected.
   */
  private JobRecyclerAdapter.JobViewHolder target;

  @UiThread
  public JobRecyclerAdapter$JobViewHolder_ViewBinding(JobRecyclerAdapter.JobViewHolder target,
      View source) {
    this.target = target;

    // Each lookup searches source for the id and fails with an exception if the view is absent or
    // not of the given class; the quoted text names the field in that error message.
    target.label1 = Utils.findRequiredViewAsType(source, R.id.job_row_label_1, "field 'label1'", TextView.class);
    target.label2 = Utils.findRequiredViewAsType(source, R.id.job_row_label_2, "field 'label2'", TextView.class);
    target.label3 = Utils.findRequiredViewAsType(source, R.id.job_row_label_3, "field 'label3'", TextView.class);
    target.startTimeLabel = Utils.findRequiredViewAsType(source, R.id.job_row_start_time, "field 'startTimeLabel'", TextView.class);
    target.plannedDurationLabel = Utils.findRequiredViewAsType(source, R.id.job_row_planned_duration, "field 'plannedDurationLabel'", TextView.class);
    target.deadlineLabel = Utils.findRequiredViewAsType(source, R.id.job_row_deadline, "field 'deadlineLabel'", TextView.class);
    target.acceptDeclineContainer = Utils.findRequiredViewAsType(source, R.id.job_row_accept_decline_container, "field 'acceptDeclineContainer'", ViewGroup.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.job_row_accept_button, "field 'acceptButton'", Button.class);
    target.declineButton = Utils.findRequiredViewAsType(source, R.id.job_row_decline_button, "field 'declineButton'", Button.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.job_progress_pie, "field 'progress'", JobPieChart.class);
    target.jobType = Utils.findRequiredViewAsType(source, R.id.job_row_job_type, "field 'jobType'", TextView.class);
    target.unpauseContainer = Utils.findRequiredViewAsType(source, R.id.job_row_unpause_container, "field 'unpauseContainer'", ViewGroup.class);
    // Only presence is checked here, with no class cast, so unpauseButton is assigned as a plain
    // View.
    target.unpauseButton = Utils.findRequiredView(source, R.id.job_row_unpause_button, "field 'unpauseButton'");
    target.unpauseText = Utils.findRequiredViewAsType(source, R.id.job_row_paused_status, "field 'unpauseText'", TextView.class);
    target.buttonsContainer = Utils.findRequiredViewAsType(source, R.id.job_row_buttons_container, "field 'buttonsContainer'", ViewGroup.class);
    target.cardBackground = Utils.findRequiredViewAsType(source, R.id.job_row_card, "field 'cardBackground'", CardView.class);
    target.dependencyText = Utils.findRequiredViewAsType(source, R.id.job_row_dependency_text, "field 'dependencyText'", TextView.class);
    target.canceledContainer = Utils.findRequiredViewAsType(source, R.id.job_canceled_container, "field 'canceledContainer'", ViewGroup.class);
    target.canceledText = Utils.findRequiredViewAsType(source, R.id.job_row_canceled_text, "field 'canceledText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JobRecyclerAdapter.JobViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the holder's views are nulled, so a second unbind throws
    // IllegalStateException instead of clearing them again.
    this.target = null;

    // Dropping every view reference leaves the holder with no views of the row after unbinding.
    target.label1 = null;
    target.label2 = null;
    target.label3 = null;
    target.startTimeLabel = null;
    target.plannedDurationLabel = null;
    target.deadlineLabel = null;
    target.acceptDeclineContainer = null;
    target.acceptButton = null;
    target.declineButton = null;
    target.progress = null;
    target.jobType = null;
    target.unpauseContainer = null;
    target.unpauseButton = null;
    target.unpauseText = null;
    target.buttonsContainer = null;
    target.cardBackground = null;
    target.dependencyText = null;
    target.canceledContainer = null;
    target.canceledText = null;
  }
}
