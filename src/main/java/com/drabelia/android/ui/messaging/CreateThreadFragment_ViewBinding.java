/*
 * Connects a CreateThreadFragment to its inflated layout. The constructor looks up each required
 * view under the source root, stores it in the fragment's fields, and attaches listeners that
 * forward list-item and button clicks to the fragment's handler methods. Views that carry a
 * listener are also kept in this object's own fields so that unbind can detach them later. unbind
 * clears the fragment's view fields and those listeners, and may run only once per binding.
 */
package com.drabelia.android.ui.messaging;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CreateThreadFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null is the marker that bindings were cleared.
   */
  private CreateThreadFragment target;

  /**
   * Kept only so unbind can remove the item-click listener; the same instance is also stored in
   * the fragment's selectJobList.
   */
  private View boundSelectJobListView;

  private View boundAboutJobCurrentView;

  /**
   * This button and the three below have no fragment field, so these references are the only way
   * unbind can reach them.
   */
  private View boundPromptButton;

  private View boundSelectedRecipientsButton;

  private View boundAboutJobNoneButton;

  private View boundDoneButton;

  @UiThread
  public CreateThreadFragment_ViewBinding(final CreateThreadFragment target, View source) {
    this.target = target;

    // Reused scratch variable for each view that needs both a lookup and a listener.
    View view;
    // In ButterKnife a missing id or a wrong view type throws IllegalStateException, and the
    // quoted description names the field in that message.
    target.enterSubjectEditText = Utils.findRequiredViewAsType(source, R.id.create_message_subject_text, "field 'enterSubjectEditText'", EditText.class);
    target.startOptions = Utils.findRequiredViewAsType(source, R.id.create_message_start_options_container, "field 'startOptions'", ViewGroup.class);
    target.aboutJobQuery = Utils.findRequiredViewAsType(source, R.id.create_message_about_job_query_container, "field 'aboutJobQuery'", ViewGroup.class);
    target.enterSubjectContainer = Utils.findRequiredViewAsType(source, R.id.create_message_enter_subject_container, "field 'enterSubjectContainer'", ViewGroup.class);
    // Looked up once as a plain View, then cast for the field and reused for the listener, so both
    // refer to the same ListView.
    view = Utils.findRequiredView(source, R.id.create_message_select_job_list, "field 'selectJobList' and method 'onJobSelected'");
    target.selectJobList = Utils.castView(view, R.id.create_message_select_job_list, "field 'selectJobList'", ListView.class);
    boundSelectJobListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Only the position is forwarded; for example, tapping the third row calls
        // onJobSelected(2), and the row view and id are dropped.
        target.onJobSelected(position);
      }
    });
    view = Utils.findRequiredView(source, R.id.create_thread_about_job_current, "field 'createThreadAboutJobCurrent' and method 'onMessageAboutJobCurrentClicked'");
    target.createThreadAboutJobCurrent = Utils.castView(view, R.id.create_thread_about_job_current, "field 'createThreadAboutJobCurrent'", Button.class);
    boundAboutJobCurrentView = view;
    // ButterKnife's debouncing base class suppresses rapid repeated clicks before they reach
    // doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onMessageAboutJobCurrentClicked();
      }
    });
    target.recipientsList = Utils.findRequiredViewAsType(source, R.id.create_thread_recipients_grid, "field 'recipientsList'", StickyListHeadersListView.class);
    target.toAllDispatchers = Utils.findRequiredViewAsType(source, R.id.create_thread_to_all_dispatchers, "field 'toAllDispatchers'", CheckBox.class);
    target.toPartnerDispatcher = Utils.findRequiredViewAsType(source, R.id.create_thread_to_partner_dispatcher, "field 'toPartnerDispatcher'", CheckBox.class);
    target.toPartnerCustomer = Utils.findRequiredViewAsType(source, R.id.create_thread_to_partner_customer, "field 'toPartnerCustomer'", CheckBox.class);
    target.toAllDispatchersContainer = Utils.findRequiredViewAsType(source, R.id.create_thread_to_all_dispatchers_container, "field 'toAllDispatchersContainer'", ViewGroup.class);
    target.toPartnerDispatcherContainer = Utils.findRequiredViewAsType(source, R.id.create_thread_to_partner_dispatcher_container, "field 'toPartnerDispatcherContainer'", ViewGroup.class);
    target.toPartnerCustomerContainer = Utils.findRequiredViewAsType(source, R.id.create_thread_to_partner_customer_container, "field 'toPartnerCustomerContainer'", ViewGroup.class);
    target.promptContainer = Utils.findRequiredViewAsType(source, R.id.create_message_prompt_container, "field 'promptContainer'", ViewGroup.class);
    // Only the click handler is bound here; the fragment keeps no field for this button.
    view = Utils.findRequiredView(source, R.id.create_thread_prompt_button, "method 'onPromptToCreateThreadClicked'");
    boundPromptButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPromptToCreateThreadClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.create_thread_selected_recipients_button, "method 'onRecipientsSelected'");
    boundSelectedRecipientsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRecipientsSelected();
      }
    });
    view = Utils.findRequiredView(source, R.id.create_thread_about_job_none, "method 'onMessageAboutJobNoneClicked'");
    boundAboutJobNoneButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onMessageAboutJobNoneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.create_thread_done_button, "method 'onDonePressed'");
    boundDoneButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDonePressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Read into a local first so the field can be nulled before the fragment's views are cleared.
    CreateThreadFragment target = this.target;
    // A second unbind fails here instead of clearing already-null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.enterSubjectEditText = null;
    target.startOptions = null;
    target.aboutJobQuery = null;
    target.enterSubjectContainer = null;
    target.selectJobList = null;
    target.createThreadAboutJobCurrent = null;
    target.recipientsList = null;
    target.toAllDispatchers = null;
    target.toPartnerDispatcher = null;
    target.toPartnerCustomer = null;
    target.toAllDispatchersContainer = null;
    target.toPartnerDispatcherContainer = null;
    target.toPartnerCustomerContainer = null;
    target.promptContainer = null;

    ((AdapterView<?>) boundSelectJobListView).setOnItemClickListener(null);
    boundSelectJobListView = null;
    boundAboutJobCurrentView.setOnClickListener(null);
    boundAboutJobCurrentView = null;
    boundPromptButton.setOnClickListener(null);
    boundPromptButton = null;
    boundSelectedRecipientsButton.setOnClickListener(null);
    boundSelectedRecipientsButton = null;
    boundAboutJobNoneButton.setOnClickListener(null);
    boundAboutJobNoneButton = null;
    boundDoneButton.setOnClickListener(null);
    boundDoneButton = null;
  }
}
