/*
 * Looks up the status TextView and report Button of a HazardsDisabledFragment in an inflated view
 * and assigns them to its fields. It routes clicks on the button to onReportIncidentClicked.
 * unbind nulls those fields and removes the click listener; a second call throws
 * IllegalStateException.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class HazardsDisabledFragment_ViewBinding implements Unbinder {
  private HazardsDisabledFragment target;

  private View view2131362175;

  @UiThread
  public HazardsDisabledFragment_ViewBinding(final HazardsDisabledFragment target, View source) {
    this.target = target;

    View view;
    target.hazardStatus = Utils.findRequiredViewAsType(source, R.id.hs_status, "field 'hazardStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.hs_button_report_incident, "field 'reportIncidentButton' and method 'onReportIncidentClicked'");
    target.reportIncidentButton = Utils.castView(view, R.id.hs_button_report_incident, "field 'reportIncidentButton'", Button.class);
    // The button is kept so that unbind can detach its click listener later.
    view2131362175 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onReportIncidentClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HazardsDisabledFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes any later unbind call fail the null check above.
    this.target = null;

    target.hazardStatus = null;
    target.reportIncidentButton = null;

    // Removing the listener drops the anonymous listener's reference to the fragment.
    view2131362175.setOnClickListener(null);
    view2131362175 = null;
  }
}
