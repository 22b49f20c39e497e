/*
 * Binds JobEditorFragment's view fields to views found by ID in its layout, and wires six image
 * buttons to click handlers on the fragment, as a ButterKnife Unbinder. The constructor does all
 * lookups at once and throws on the first required view that is missing or has the wrong type.
 * Each button's view is also kept here so unbind can later detach its listener. unbind undoes it
 * all: it sets every bound field of the fragment to null, removes the six listeners, and may run
 * only once.
 */
package com.drabelia.android.ui.jobcreator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.drabelia.android.ui.component.DateTimeEditor;

public class JobEditorFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. It is non-null from construction until unbind, after which null
   * marks the bindings as cleared.
   */
  private JobEditorFragment target;

  /**
   * Views that carry click listeners, kept only so unbind can remove those listeners. The
   * listeners capture the fragment, so leaving them attached would keep it reachable from the
   * views.
   */
  private View customerSearchButtonView;
  private View selectAssetButtonView;
  private View addCustomerButtonView;
  private View selectCustomerFromMapButtonView;
  private View clearCustomerButtonView;
  private View clearAssetButtonView;

  @UiThread
  public JobEditorFragment_ViewBinding(final JobEditorFragment target, View source) {
    this.target = target;

    // Reused for each button: the view is found as a plain View, cast to ImageButton for the
    // field, stored for unbind and given its listener.
    View view;
    target.templateName = Utils.findRequiredViewAsType(source, R.id.new_job_template_name, "field 'templateName'", TextView.class);
    target.customerName = Utils.findRequiredViewAsType(source, R.id.new_job_customer_name, "field 'customerName'", TextView.class);
    target.customerFormLabel = Utils.findRequiredViewAsType(source, R.id.new_job_customer_form_label, "field 'customerFormLabel'", TextView.class);
    // The description names both the field and the click method, so the exception for a missing
    // view reports both.
    view = Utils.findRequiredView(source, R.id.new_job_customer_search_button, "field 'customerSearchButton' and method 'showCustomerDialogClicked'");
    target.customerSearchButton = Utils.castView(view, R.id.new_job_customer_search_button, "field 'customerSearchButton'", ImageButton.class);
    customerSearchButtonView = view;
    // The debouncing listener ignores clicks that follow the first one too quickly, so a double
    // tap does not run the fragment's handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCustomerDialogClicked();
      }
    });
    // Same pattern as above; here the field and the handler method share the name
    // selectAssetButton.
    view = Utils.findRequiredView(source, R.id.new_job_select_asset_button, "field 'selectAssetButton' and method 'selectAssetButton'");
    target.selectAssetButton = Utils.castView(view, R.id.new_job_select_asset_button, "field 'selectAssetButton'", ImageButton.class);
    selectAssetButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectAssetButton();
      }
    });
    // Click goes to showCreateCustomer on the fragment.
    view = Utils.findRequiredView(source, R.id.new_job_add_customer_button, "field 'addCustomerButton' and method 'showCreateCustomer'");
    target.addCustomerButton = Utils.castView(view, R.id.new_job_add_customer_button, "field 'addCustomerButton'", ImageButton.class);
    addCustomerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCreateCustomer();
      }
    });
    // Click goes to showCustomerMap on the fragment.
    view = Utils.findRequiredView(source, R.id.new_job_select_customer_from_map_button, "field 'selectCustomerFromMapButton' and method 'showCustomerMap'");
    target.selectCustomerFromMapButton = Utils.castView(view, R.id.new_job_select_customer_from_map_button, "field 'selectCustomerFromMapButton'", ImageButton.class);
    selectCustomerFromMapButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCustomerMap();
      }
    });
    // Click goes to clearCustomer on the fragment.
    view = Utils.findRequiredView(source, R.id.new_job_clear_customer_button, "field 'clearCustomerButton' and method 'clearCustomer'");
    target.clearCustomerButton = Utils.castView(view, R.id.new_job_clear_customer_button, "field 'clearCustomerButton'", ImageButton.class);
    clearCustomerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearCustomer();
      }
    });
    // Click goes to clearAsset, the last of the six buttons whose views are stored for unbind.
    view = Utils.findRequiredView(source, R.id.new_job_clear_asset_button, "field 'clearAssetButton' and method 'clearAsset'");
    target.clearAssetButton = Utils.castView(view, R.id.new_job_clear_asset_button, "field 'clearAssetButton'", ImageButton.class);
    clearAssetButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearAsset();
      }
    });
    // The remaining fields have no click handler, so they are cast on lookup and their views are
    // not stored here.
    target.duration = Utils.findRequiredViewAsType(source, R.id.new_job_duration, "field 'duration'", TextView.class);
    target.durationButton = Utils.findRequiredViewAsType(source, R.id.new_job_duration_button, "field 'durationButton'", ImageButton.class);
    target.stepsTitle = Utils.findRequiredViewAsType(source, R.id.new_job_steps_title, "field 'stepsTitle'", TextView.class);
    target.stepsContainer = Utils.findRequiredViewAsType(source, R.id.new_job_step_container, "field 'stepsContainer'", LinearLayout.class);
    target.fieldsTitle = Utils.findRequiredViewAsType(source, R.id.new_job_fields_title, "field 'fieldsTitle'", TextView.class);
    // tagsInfo is bound as a plain View with no cast, so any view type with that ID fits.
    target.tagsInfo = Utils.findRequiredView(source, R.id.new_job_assign_tag_info, "field 'tagsInfo'");
    target.tagsList = Utils.findRequiredViewAsType(source, R.id.new_job_assign_tag_list, "field 'tagsList'", TextView.class);
    target.fieldsContainer = Utils.findRequiredViewAsType(source, R.id.new_job_field_container, "field 'fieldsContainer'", LinearLayout.class);
    target.assignContainer = Utils.findRequiredViewAsType(source, R.id.new_job_assign_container, "field 'assignContainer'", LinearLayout.class);
    // Found as a ViewGroup, so any layout container with that ID passes the cast.
    target.assignContainerParent = Utils.findRequiredViewAsType(source, R.id.new_job_assign_container_parent, "field 'assignContainerParent'", ViewGroup.class);
    target.selectWorkerSpinner = Utils.findRequiredViewAsType(source, R.id.new_job_worker_spinner, "field 'selectWorkerSpinner'", Spinner.class);
    target.workerTitle = Utils.findRequiredViewAsType(source, R.id.new_job_worker_title, "field 'workerTitle'", TextView.class);
    target.startTimeTitle = Utils.findRequiredViewAsType(source, R.id.new_job_start_time_title, "field 'startTimeTitle'", TextView.class);
    target.startTimeChooser = Utils.findRequiredViewAsType(source, R.id.new_job_start_time, "field 'startTimeChooser'", DateTimeEditor.class);
    target.assignTitle = Utils.findRequiredViewAsType(source, R.id.new_job_assign_to, "field 'assignTitle'", TextView.class);
    target.assignToGroupTitle = Utils.findRequiredViewAsType(source, R.id.new_job_group_title, "field 'assignToGroupTitle'", TextView.class);
    target.assignToGroupSpinner = Utils.findRequiredViewAsType(source, R.id.new_job_group_spinner, "field 'assignToGroupSpinner'", Spinner.class);
    // This field is named after its layout ID, and the view must be a CardView.
    target.new_job_asset_container_parent = Utils.findRequiredViewAsType(source, R.id.new_job_asset_container_parent, "field 'new_job_asset_container_parent'", CardView.class);
    target.assetTitle = Utils.findRequiredViewAsType(source, R.id.new_job_asset_title, "field 'assetTitle'", TextView.class);
    target.assetName = Utils.findRequiredViewAsType(source, R.id.new_job_asset_name, "field 'assetName'", TextView.class);
    target.assetAddress = Utils.findRequiredViewAsType(source, R.id.new_job_asset_address, "field 'assetAddress'", TextView.class);
  }

  /**
   * Works in a fixed order: target is taken and set to null first, then the fields are cleared,
   * then the listeners.
   */
  @Override
  @CallSuper
  public void unbind() {
    JobEditorFragment target = this.target;
    // A second call throws IllegalStateException instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's fields drops its hold on the old view tree; reading them after
    // unbind gives null.
    target.templateName = null;
    target.customerName = null;
    target.customerFormLabel = null;
    target.customerSearchButton = null;
    target.selectAssetButton = null;
    target.addCustomerButton = null;
    target.selectCustomerFromMapButton = null;
    target.clearCustomerButton = null;
    target.clearAssetButton = null;
    target.duration = null;
    target.durationButton = null;
    target.stepsTitle = null;
    target.stepsContainer = null;
    target.fieldsTitle = null;
    target.tagsInfo = null;
    target.tagsList = null;
    target.fieldsContainer = null;
    target.assignContainer = null;
    target.assignContainerParent = null;
    target.selectWorkerSpinner = null;
    target.workerTitle = null;
    target.startTimeTitle = null;
    target.startTimeChooser = null;
    target.assignTitle = null;
    target.assignToGroupTitle = null;
    target.assignToGroupSpinner = null;
    target.new_job_asset_container_parent = null;
    target.assetTitle = null;
    target.assetName = null;
    target.assetAddress = null;

    // Each stored view is non-null here because the constructor set all six. Listeners are removed
    // before the views are released.
    customerSearchButtonView.setOnClickListener(null);
    customerSearchButtonView = null;
    selectAssetButtonView.setOnClickListener(null);
    selectAssetButtonView = null;
    addCustomerButtonView.setOnClickListener(null);
    addCustomerButtonView = null;
    selectCustomerFromMapButtonView.setOnClickListener(null);
    selectCustomerFromMapButtonView = null;
    clearCustomerButtonView.setOnClickListener(null);
    clearCustomerButtonView = null;
    clearAssetButtonView.setOnClickListener(null);
    clearAssetButtonView = null;
  }
}
