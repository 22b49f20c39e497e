/*
 * Connects ShiftDelegate to its layout. The constructor finds each required view by id in the
 * source view and assigns it to the matching field. It also sets click listeners on the shift on
 * and off buttons that call the delegate's handlers. unbind reverses all of this, using the two
 * stored button references to clear their listeners. Construct it on the UI thread once the layout
 * exists, and call unbind at most once.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class ShiftDelegate_ViewBinding implements Unbinder {
  private ShiftDelegate target;

  private View view7f0a0209;

  private View view7f0a0206;

  @UiThread
  public ShiftDelegate_ViewBinding(final ShiftDelegate target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the given description when the id is missing, so a layout
    // without these views fails at binding rather than on first use.
    view = Utils.findRequiredView(source, R.id.job_list_shift_on_button, "field 'shiftOnButton' and method 'onShiftOnButtonClicked'");
    target.shiftOnButton = Utils.castView(view, R.id.job_list_shift_on_button, "field 'shiftOnButton'", TextView.class);
    view7f0a0209 = view;
    // DebouncingOnClickListener ignores taps that arrive in quick succession, so a double tap does
    // not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShiftOnButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.job_list_shift_off_button, "field 'shiftOffButton' and method 'onShiftOffButtonClicked'");
    target.shiftOffButton = Utils.castView(view, R.id.job_list_shift_off_button, "field 'shiftOffButton'", TextView.class);
    view7f0a0206 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShiftOffButtonClicked(p0);
      }
    });
    target.shiftStatusText = Utils.findRequiredViewAsType(source, R.id.job_list_shift_status_text, "field 'shiftStatusText'", TextView.class);
    target.shiftContainer = Utils.findRequiredView(source, R.id.job_list_shift_container, "field 'shiftContainer'");
    target.shiftOnContainer = Utils.findRequiredView(source, R.id.job_list_shift_on_container, "field 'shiftOnContainer'");
    target.shiftOffContainer = Utils.findRequiredView(source, R.id.job_list_shift_off_container, "field 'shiftOffContainer'");
    target.shiftOffSpinner = Utils.findRequiredViewAsType(source, R.id.job_list_shift_off_spinner, "field 'shiftOffSpinner'", Spinner.class);
    target.shiftStatusIcon = Utils.findRequiredViewAsType(source, R.id.job_list_shift_status_icon, "field 'shiftStatusIcon'", ImageView.class);
    target.shiftToggleButton = Utils.findRequiredView(source, R.id.job_list_shift_toggle_button, "field 'shiftToggleButton'");
    target.shiftStatusContainer = Utils.findRequiredView(source, R.id.job_list_shift_status_container, "field 'shiftStatusContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ShiftDelegate target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shiftOnButton = null;
    target.shiftOffButton = null;
    target.shiftStatusText = null;
    target.shiftContainer = null;
    target.shiftOnContainer = null;
    target.shiftOffContainer = null;
    target.shiftOffSpinner = null;
    target.shiftStatusIcon = null;
    target.shiftToggleButton = null;
    target.shiftStatusContainer = null;

    // Removing the listeners stops the buttons from keeping the delegate reachable through their
    // click handlers.
    view7f0a0209.setOnClickListener(null);
    view7f0a0209 = null;
    view7f0a0206.setOnClickListener(null);
    view7f0a0206 = null;
  }
}
