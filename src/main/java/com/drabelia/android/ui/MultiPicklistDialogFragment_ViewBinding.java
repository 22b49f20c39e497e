/*
 * Wires the dialog's list and done button from an inflated view and routes done-button clicks to
 * onDoneButtonClicked; unbind reverses this and may be called only once.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class MultiPicklistDialogFragment_ViewBinding implements Unbinder {
  private MultiPicklistDialogFragment target;

  /**
   * The done button is kept here so unbind can remove its click listener after the target's fields
   * are cleared.
   */
  private View view2131362489;

  @UiThread
  public MultiPicklistDialogFragment_ViewBinding(final MultiPicklistDialogFragment target,
      View source) {
    this.target = target;

    View view;
    target.listView = Utils.findRequiredViewAsType(source, R.id.multi_picklist_editor_list, "field 'listView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.multi_picklist_editor_done_button, "field 'doneButton' and method 'onDoneButtonClicked'");
    target.doneButton = Utils.castView(view, R.id.multi_picklist_editor_done_button, "field 'doneButton'", Button.class);
    view2131362489 = view;
    // A debouncing listener drops rapid repeat clicks, so a double tap does not call
    // onDoneButtonClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDoneButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MultiPicklistDialogFragment target = this.target;
    // A second unbind fails fast rather than touching views that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.doneButton = null;

    view2131362489.setOnClickListener(null);
    view2131362489 = null;
  }
}
