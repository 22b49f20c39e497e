/*
 * Connects the fields of EmailPickerDialogFragment to views in the inflated layout and releases
 * them again. The constructor finds each view by id and casts it to the field's type, failing with
 * the quoted field name if a view is missing or has another type. unbind clears this object's
 * target and the same six fields.
 */
package com.drabelia.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class EmailPickerDialogFragment_ViewBinding implements Unbinder {
  private EmailPickerDialogFragment target;

  @UiThread
  public EmailPickerDialogFragment_ViewBinding(EmailPickerDialogFragment target, View source) {
    this.target = target;

    target.cbBillingContact = Utils.findRequiredViewAsType(source, R.id.email_picker_billing_contact, "field 'cbBillingContact'", CheckBox.class);
    target.cbDeliveryContact = Utils.findRequiredViewAsType(source, R.id.email_picker_delivery_contact, "field 'cbDeliveryContact'", CheckBox.class);
    target.cbCustomContact = Utils.findRequiredViewAsType(source, R.id.email_picker_custom_checkbox, "field 'cbCustomContact'", CheckBox.class);
    target.txtCustomContact = Utils.findRequiredViewAsType(source, R.id.email_picker_custom_edittext, "field 'txtCustomContact'", EditText.class);
    target.btnSend = Utils.findRequiredViewAsType(source, R.id.email_picker_button_send, "field 'btnSend'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.email_picker_button_cancel, "field 'btnCancel'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EmailPickerDialogFragment target = this.target;
    // A second unbind finds target already null and throws; target is cleared before the fields so
    // this binding cannot be reused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cbBillingContact = null;
    target.cbDeliveryContact = null;
    target.cbCustomContact = null;
    target.txtCustomContact = null;
    target.btnSend = null;
    target.btnCancel = null;
  }
}
