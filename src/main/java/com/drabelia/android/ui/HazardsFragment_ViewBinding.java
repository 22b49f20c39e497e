/*
 * Finds the views of a HazardsFragment layout under a root view, stores them in the fragment's
 * fields, and wires the add and report-incident buttons to fragment methods through click
 * listeners. The constructor does all binding at once. unbind then clears those fields and
 * detaches both listeners, and it can succeed only once per binding object.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class HazardsFragment_ViewBinding implements Unbinder {
  private HazardsFragment target;

  /**
   * Kept so unbind can detach the add button's click listener; view7f0a017f serves the
   * report-incident button the same way.
   */
  private View view7f0a017e;

  private View view7f0a017f;

  @UiThread
  public HazardsFragment_ViewBinding(final HazardsFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent from source or the view has another type,
    // and the quoted text names the field in that error.
    target.hazardsList = Utils.findRequiredViewAsType(source, R.id.hs_items_list, "field 'hazardsList'", ListView.class);
    view = Utils.findRequiredView(source, R.id.hs_add_button, "field 'addHazardButton' and method 'showHazardTypeDialog'");
    target.addHazardButton = Utils.castView(view, R.id.hs_add_button, "field 'addHazardButton'", Button.class);
    view7f0a017e = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap does not call
    // showHazardTypeDialog twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showHazardTypeDialog();
      }
    });
    target.hazardsAck = Utils.findRequiredViewAsType(source, R.id.hs_ack, "field 'hazardsAck'", CheckBox.class);
    target.hazardStatus = Utils.findRequiredViewAsType(source, R.id.hs_status, "field 'hazardStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.hs_button_report_incident, "field 'reportIncidentButton' and method 'onReportIncidentClicked'");
    target.reportIncidentButton = Utils.castView(view, R.id.hs_button_report_incident, "field 'reportIncidentButton'", Button.class);
    view7f0a017f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onReportIncidentClicked();
      }
    });
    target.layout = Utils.findRequiredView(source, R.id.hs_layout, "field 'layout'");
    target.sigControls = Utils.findRequiredViewAsType(source, R.id.hs_sig_controls, "field 'sigControls'", LinearLayout.class);
    target.ackControls = Utils.findRequiredViewAsType(source, R.id.hs_hazards, "field 'ackControls'", LinearLayout.class);
    target.needsAck = Utils.findRequiredViewAsType(source, R.id.hs_needs_ack, "field 'needsAck'", LinearLayout.class);
    target.needsAckMessage = Utils.findRequiredViewAsType(source, R.id.hs_needs_ack_message, "field 'needsAckMessage'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HazardsFragment target = this.target;
    // Nulling target before anything else makes a second unbind fail at this check instead of
    // clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hazardsList = null;
    target.addHazardButton = null;
    target.hazardsAck = null;
    target.hazardStatus = null;
    target.reportIncidentButton = null;
    target.layout = null;
    target.sigControls = null;
    target.ackControls = null;
    target.needsAck = null;
    target.needsAckMessage = null;

    // Removing the listeners drops the anonymous classes' references to the fragment, so the
    // buttons no longer hold it.
    view7f0a017e.setOnClickListener(null);
    view7f0a017e = null;
    view7f0a017f.setOnClickListener(null);
    view7f0a017f = null;
  }
}
