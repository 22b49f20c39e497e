/*
 * Connects a job details fragment to the views of its inflated layout. The constructor finds each
 * required view under the given root, checks its type and stores it in a fragment field. It also
 * wires the messaging icon to the fragment's click handler through a debouncing listener. unbind
 * reverses this by nulling every bound field and detaching that listener, and it throws if called
 * a second time. Any missing id or wrong view type fails at once, so the layout must be inflated
 * before construction.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class JobDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind; null marks the binding as cleared.
   */
  private JobDetailsFragment target;

  /**
   * Kept apart from the fragment's field so that unbind can still remove the click listener after
   * that field has been nulled.
   */
  private View messagingButtonView;

  @UiThread
  public JobDetailsFragment_ViewBinding(final JobDetailsFragment target, View source) {
    this.target = target;

    // Used only for the messaging view, which needs both a field assignment and a click listener.
    View view;
    target.customerNameView = Utils.findRequiredViewAsType(source, R.id.job_details_customer_name, "field 'customerNameView'", TextView.class);
    target.displayTimeView = Utils.findRequiredViewAsType(source, R.id.job_start_time_text_view, "field 'displayTimeView'", TextView.class);
    target.durationView = Utils.findRequiredViewAsType(source, R.id.job_details_duration, "field 'durationView'", TextView.class);
    target.jobIdTextView = Utils.findRequiredViewAsType(source, R.id.job_details_job_id, "field 'jobIdTextView'", TextView.class);
    target.timeType = Utils.findRequiredViewAsType(source, R.id.job_details_time_type, "field 'timeType'", TextView.class);
    target.noCustomFields = Utils.findRequiredViewAsType(source, R.id.job_details_no_custom_fields_text, "field 'noCustomFields'", TextView.class);
    target.signatureButton = Utils.findRequiredViewAsType(source, R.id.job_details_signature_button, "field 'signatureButton'", Button.class);
    target.reportsButton = Utils.findRequiredViewAsType(source, R.id.job_details_more_button, "field 'reportsButton'", Button.class);
    target.calendarAddButton = Utils.findRequiredViewAsType(source, R.id.job_details_calendar_add_button, "field 'calendarAddButton'", Button.class);
    target.optionsContainer = Utils.findRequiredViewAsType(source, R.id.job_details_options_container, "field 'optionsContainer'", LinearLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.job_details_scroll_view, "field 'scrollView'", NestedScrollView.class);
    target.jobOptionsButton = Utils.findRequiredViewAsType(source, R.id.job_details_options_button, "field 'jobOptionsButton'", ImageView.class);
    // These four indicators are stored as plain View, so only their presence is checked, not their
    // type.
    target.previousStepIndicator = Utils.findRequiredView(source, R.id.job_details_previous_step_indicator, "field 'previousStepIndicator'");
    target.nextStepIndicator = Utils.findRequiredView(source, R.id.job_details_next_step_indicator, "field 'nextStepIndicator'");
    target.previousFieldIndicator = Utils.findRequiredView(source, R.id.job_details_previous_custom_field_indicator, "field 'previousFieldIndicator'");
    target.nextFieldIndicator = Utils.findRequiredView(source, R.id.job_details_next_custom_field_indicator, "field 'nextFieldIndicator'");
    target.customFieldGallery = Utils.findRequiredViewAsType(source, R.id.job_details_custom_field_switcher, "field 'customFieldGallery'", ViewPager.class);
    target.stepGallery = Utils.findRequiredViewAsType(source, R.id.job_details_step_switcher, "field 'stepGallery'", ViewPager.class);
    target.jobTypeView = Utils.findRequiredViewAsType(source, R.id.job_details_job_type, "field 'jobTypeView'", TextView.class);
    target.jobNotesContent = Utils.findRequiredViewAsType(source, R.id.job_details_job_notes_content, "field 'jobNotesContent'", TextView.class);
    target.jobNotesHint = Utils.findRequiredViewAsType(source, R.id.job_details_job_notes_hint, "field 'jobNotesHint'", TextView.class);
    target.jobNotesContainer = Utils.findRequiredViewAsType(source, R.id.job_details_job_notes_layout, "field 'jobNotesContainer'", ViewGroup.class);
    target.templateNameView = Utils.findRequiredViewAsType(source, R.id.job_details_template_name, "field 'templateNameView'", TextView.class);
    target.acceptDeclineContainer = Utils.findRequiredViewAsType(source, R.id.job_details_accept_decline, "field 'acceptDeclineContainer'", ViewGroup.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.job_details_accept_button, "field 'acceptButton'", Button.class);
    target.declineButton = Utils.findRequiredViewAsType(source, R.id.job_details_decline_button, "field 'declineButton'", Button.class);
    // The description names both the field and the click method, so a missing-view error points at
    // both uses.
    view = Utils.findRequiredView(source, R.id.job_details_messaging, "field 'messagingButton' and method 'onMessagingButtonClicked'");
    // castView checks the type of the view already found rather than looking it up a second time.
    target.messagingButton = Utils.castView(view, R.id.job_details_messaging, "field 'messagingButton'", ImageView.class);
    messagingButtonView = view;
    // The debouncing listener ignores repeated clicks in quick succession, so rapid taps reach
    // onMessagingButtonClicked once; target is final so the anonymous class can capture it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessagingButtonClicked();
      }
    });
    // Binding continues after the listener is set; the order of lookups otherwise only decides
    // which missing view is reported first.
    target.pausedContainer = Utils.findRequiredViewAsType(source, R.id.job_details_paused_container, "field 'pausedContainer'", ViewGroup.class);
    target.pausedButton = Utils.findRequiredViewAsType(source, R.id.job_details_paused_button, "field 'pausedButton'", Button.class);
    target.pausedStatus = Utils.findRequiredViewAsType(source, R.id.job_details_paused_status, "field 'pausedStatus'", TextView.class);
    target.requiredFields = Utils.findRequiredViewAsType(source, R.id.required_fields, "field 'requiredFields'", TextView.class);
    target.completedFields = Utils.findRequiredViewAsType(source, R.id.completed_fields, "field 'completedFields'", TextView.class);
    target.equipmentList = Utils.findRequiredViewAsType(source, R.id.job_details_equipments_list, "field 'equipmentList'", RecyclerView.class);
    // This is the last lookup; a missing id anywhere aborts construction with the fields above it
    // already assigned.
    target.deadlineLabel = Utils.findRequiredViewAsType(source, R.id.job_details_deadline, "field 'deadlineLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JobDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first means the binding stays marked as cleared even if a later step
    // fails.
    this.target = null;

    // Each field set in the constructor is reset here, so the fragment keeps no reference to the
    // old view tree.
    target.customerNameView = null;
    target.displayTimeView = null;
    target.durationView = null;
    target.jobIdTextView = null;
    target.timeType = null;
    target.noCustomFields = null;
    target.signatureButton = null;
    target.reportsButton = null;
    target.calendarAddButton = null;
    target.optionsContainer = null;
    target.scrollView = null;
    target.jobOptionsButton = null;
    target.previousStepIndicator = null;
    target.nextStepIndicator = null;
    target.previousFieldIndicator = null;
    target.nextFieldIndicator = null;
    target.customFieldGallery = null;
    target.stepGallery = null;
    target.jobTypeView = null;
    target.jobNotesContent = null;
    target.jobNotesHint = null;
    target.jobNotesContainer = null;
    target.templateNameView = null;
    target.acceptDeclineContainer = null;
    target.acceptButton = null;
    target.declineButton = null;
    target.messagingButton = null;
    target.pausedContainer = null;
    target.pausedButton = null;
    target.pausedStatus = null;
    target.requiredFields = null;
    target.completedFields = null;
    target.equipmentList = null;
    target.deadlineLabel = null;

    // The listener is removed through the saved reference, since target.messagingButton is already
    // null by this point.
    messagingButtonView.setOnClickListener(null);
    messagingButtonView = null;
  }
}
