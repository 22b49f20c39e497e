/*
 * Connects the Done button, details list and title TextView of the customer details layout to
 * CustomerDetailsDialogFragment's fields, and nulls them again in unbind(). The lookups are
 * required and type-checked, so a missing id stops binding with an exception that names the field.
 */
package com.drabelia.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class CustomerDetailsDialogFragment_ViewBinding implements Unbinder {
  private CustomerDetailsDialogFragment target;

  @UiThread
  public CustomerDetailsDialogFragment_ViewBinding(CustomerDetailsDialogFragment target, View source) {
    this.target = target;

    target.doneButton = Utils.findRequiredViewAsType(source, R.id.customer_details_done_button, "field 'doneButton'", Button.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.customer_details_list, "field 'listView'", ListView.class);
    target.customerName = Utils.findRequiredViewAsType(source, R.id.customer_details_title, "field 'customerName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomerDetailsDialogFragment target = this.target;
    // Clearing is single-use: a second call finds target null and throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.doneButton = null;
    target.listView = null;
    target.customerName = null;
  }
}
