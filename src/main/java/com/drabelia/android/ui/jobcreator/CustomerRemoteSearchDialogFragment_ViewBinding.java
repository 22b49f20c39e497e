/*
 * Binds the customer search dialog's filter box, result list and empty-text view by ID into the
 * fragment's fields, and sets them back to null on unbind. The constructor throws, naming the
 * field, if any of the three views is missing or has another type.
 */
package com.drabelia.android.ui.jobcreator;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class CustomerRemoteSearchDialogFragment_ViewBinding implements Unbinder {
  private CustomerRemoteSearchDialogFragment target;

  @UiThread
  public CustomerRemoteSearchDialogFragment_ViewBinding(CustomerRemoteSearchDialogFragment target,
      View source) {
    this.target = target;

    target.filterTextView = Utils.findRequiredViewAsType(source, R.id.customer_list_search_dialog, "field 'filterTextView'", TextView.class);
    target.customerList = Utils.findRequiredViewAsType(source, R.id.customer_list_dialog_fragment_list_view, "field 'customerList'", ListView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.customer_list_dialog_fragment_empty, "field 'emptyText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomerRemoteSearchDialogFragment target = this.target;
    // target is cleared before the fields, so a second unbind finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.filterTextView = null;
    target.customerList = null;
    target.emptyText = null;
  }
}
