/*
 * Binds the three views of SelectCustomerDialogFragment for ButterKnife: the constructor looks
 * each one up by id in the inflated layout and assigns it to the fragment's field, and unbind sets
 * them back to null.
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

public class SelectCustomerDialogFragment_ViewBinding implements Unbinder {
  private SelectCustomerDialogFragment target;

  @UiThread
  public SelectCustomerDialogFragment_ViewBinding(SelectCustomerDialogFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, when the id is absent from the layout or
    // has a different view type.
    target.customerList = Utils.findRequiredViewAsType(source, R.id.customer_list_dialog_fragment_list_view, "field 'customerList'", ListView.class);
    target.filterTextView = Utils.findRequiredViewAsType(source, R.id.customer_list_search_dialog, "field 'filterTextView'", TextView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.customer_list_dialog_fragment_empty, "field 'emptyText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectCustomerDialogFragment target = this.target;
    // A second unbind call is rejected, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.customerList = null;
    target.filterTextView = null;
    target.emptyText = null;
  }
}
