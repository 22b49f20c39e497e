/*
 * Binds PickListDialogFragment's list and filter views from its inflated layout and wires the Done
 * button to onDoneButtonClicked. Views are looked up as required, so a missing id or a wrong view
 * type fails at bind time. The debouncing listener ignores rapid repeat clicks, and unbind
 * reverses every binding.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class PickListDialogFragment_ViewBinding implements Unbinder {
  private PickListDialogFragment target;

  /**
   * Holds the Done button so unbind can remove its click listener.
   */
  private View view7f0a0395;

  @UiThread
  public PickListDialogFragment_ViewBinding(final PickListDialogFragment target, View source) {
    this.target = target;

    View view;
    target.listView = Utils.findRequiredViewAsType(source, R.id.picklist_editor_list, "field 'listView'", ListView.class);
    target.filterTextView = Utils.findRequiredViewAsType(source, R.id.picklist_search_dialog, "field 'filterTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.spinner_selection_done_button, "method 'onDoneButtonClicked'");
    view7f0a0395 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PickListDialogFragment target = this.target;
    // target is nulled below, so a second unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.filterTextView = null;

    view7f0a0395.setOnClickListener(null);
    view7f0a0395 = null;
  }
}
