/*
 * Connects the views of the customer-creation layout to the fields of a CreateCustomerFragment,
 * and later disconnects them. The constructor looks up each view by resource id under the given
 * root view and assigns it to the matching field. Each view is checked as an EditText, TextView,
 * ImageButton or Button, except the copy-address button. unbind() first drops the fragment
 * reference and then nulls every field it set, so it can run only once per binding. The
 * constructor is annotated to run on the UI thread, and it must run before the fragment reads any
 * of these fields.
 */
package com.drabelia.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class CreateCustomerFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in. It stays set until unbind(), and null here means the
   * bindings have already been cleared.
   */
  private CreateCustomerFragment target;

  /**
   * source must be a view whose hierarchy contains every id below. Every lookup is required, so a
   * missing id stops binding with a library exception whose message uses the quoted field
   * description. Fields assigned before the failing lookup stay set.
   */
  @UiThread
  public CreateCustomerFragment_ViewBinding(CreateCustomerFragment target, View source) {
    this.target = target;

    target.customerName = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_name, "field 'customerName'", EditText.class);
    target.customerNotes = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_notes, "field 'customerNotes'", EditText.class);
    target.customerDeliveryFirstName = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_first_name, "field 'customerDeliveryFirstName'", EditText.class);
    target.customerDeliveryLastName = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_last_name, "field 'customerDeliveryLastName'", EditText.class);
    target.customerDeliveryPhone = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_phone, "field 'customerDeliveryPhone'", EditText.class);
    target.customerDeliveryMobile = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_mobile, "field 'customerDeliveryMobile'", EditText.class);
    target.customerDeliveryEmail = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_email, "field 'customerDeliveryEmail'", EditText.class);
    target.customerDeliveryFax = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_fax, "field 'customerDeliveryFax'", EditText.class);
    // The address is bound as a non-editable TextView, unlike the other contact fields. The
    // ImageButton bound on the next line comes from its own id.
    target.customerDeliveryAddress = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_address_description, "field 'customerDeliveryAddress'", TextView.class);
    target.customerDeliveryAddressButton = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_delivery_contact_address_button, "field 'customerDeliveryAddressButton'", ImageButton.class);
    // The billing group repeats the delivery group field for field, using the matching billing
    // ids, so a change to one group's layout usually needs the same change in the other.
    target.customerBillingFirstName = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_first_name, "field 'customerBillingFirstName'", EditText.class);
    target.customerBillingLastName = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_last_name, "field 'customerBillingLastName'", EditText.class);
    target.customerBillingPhone = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_phone, "field 'customerBillingPhone'", EditText.class);
    target.customerBillingMobile = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_mobile, "field 'customerBillingMobile'", EditText.class);
    target.customerBillingEmail = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_email, "field 'customerBillingEmail'", EditText.class);
    target.customerBillingFax = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_fax, "field 'customerBillingFax'", EditText.class);
    target.customerBillingAddress = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_address_description, "field 'customerBillingAddress'", TextView.class);
    target.customerBillingAddressButton = Utils.findRequiredViewAsType(source, R.id.create_customer_customer_billing_contact_address_button, "field 'customerBillingAddressButton'", ImageButton.class);
    // Bound with findRequiredView and no type check, so any view carrying this id satisfies the
    // lookup.
    target.copyAddressButton = Utils.findRequiredView(source, R.id.create_customer_copy_address_button, "field 'copyAddressButton'");
    target.createCustomerButton = Utils.findRequiredViewAsType(source, R.id.create_customer_create_button, "field 'createCustomerButton'", Button.class);
    target.deleteCustomerButton = Utils.findRequiredViewAsType(source, R.id.create_customer_delete_button, "field 'deleteCustomerButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateCustomerFragment target = this.target;
    // A second call finds target already null and throws, so callers must pair one unbind with one
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the binding stops pointing at the fragment
    // even though the clearing below still uses the local copy.
    this.target = null;

    // Nulling each view field means the fragment no longer holds references to the view hierarchy
    // once unbinding is done.
    target.customerName = null;
    target.customerNotes = null;
    target.customerDeliveryFirstName = null;
    target.customerDeliveryLastName = null;
    target.customerDeliveryPhone = null;
    target.customerDeliveryMobile = null;
    target.customerDeliveryEmail = null;
    target.customerDeliveryFax = null;
    target.customerDeliveryAddress = null;
    target.customerDeliveryAddressButton = null;
    target.customerBillingFirstName = null;
    target.customerBillingLastName = null;
    target.customerBillingPhone = null;
    target.customerBillingMobile = null;
    target.customerBillingEmail = null;
    target.customerBillingFax = null;
    target.customerBillingAddress = null;
    target.customerBillingAddressButton = null;
    target.copyAddressButton = null;
    target.createCustomerButton = null;
    target.deleteCustomerButton = null;
  }
}
