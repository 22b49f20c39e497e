/*
 * Connects CustomerDetailListAdapter.CustomerViewHolder to its row view. The constructor finds
 * seven views by id in the source view and stores each in the matching holder field. unbind clears
 * those fields and can succeed only once.
 */
package com.drabelia.android.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class CustomerDetailListAdapter$CustomerViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the holder until unbind; null means the bindings have been cleared.
   */
  private CustomerDetailListAdapter.CustomerViewHolder target;

  @UiThread
  public CustomerDetailListAdapter$CustomerViewHolder_ViewBinding(CustomerDetailListAdapter.CustomerViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, and the
    // quoted field description is included in the message.
    target.section_header = Utils.findRequiredViewAsType(source, R.id.customer_list_section_header, "field 'section_header'", RelativeLayout.class);
    target.item_value = Utils.findRequiredViewAsType(source, R.id.customer_list_item_value, "field 'item_value'", TextView.class);
    target.item_title = Utils.findRequiredViewAsType(source, R.id.customer_list_item_title, "field 'item_title'", TextView.class);
    target.item_container = Utils.findRequiredViewAsType(source, R.id.customer_list_item_data, "field 'item_container'", RelativeLayout.class);
    target.section_header_text = Utils.findRequiredViewAsType(source, R.id.customer_list_item_section_header_text, "field 'section_header_text'", TextView.class);
    target.secondary_action_container = Utils.findRequiredViewAsType(source, R.id.customer_list_secondary_action_container, "field 'secondary_action_container'", RelativeLayout.class);
    target.secondary_action_button = Utils.findRequiredViewAsType(source, R.id.customer_list_secondary_action_button, "field 'secondary_action_button'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomerDetailListAdapter.CustomerViewHolder target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are cleared, which marks this binding as
    // used up.
    this.target = null;

    // After unbind the holder keeps no references to the row's views.
    target.section_header = null;
    target.item_value = null;
    target.item_title = null;
    target.item_container = null;
    target.section_header_text = null;
    target.secondary_action_container = null;
    target.secondary_action_button = null;
  }
}
