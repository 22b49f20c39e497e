/*
 * Connects LineItemEditor's annotated view fields to the views of an inflated layout, and later
 * releases them. The constructor looks up each id under the given root, checks the view's type,
 * and assigns it to the matching field of the target. unbind clears those fields so the fragment
 * no longer holds the views. LineItemEditor reaches this through ButterKnife.bind in onCreateView,
 * so every id used here must exist in the layout it inflates there.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class LineItemEditor_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that is how a second unbind call is detected.
   */
  private LineItemEditor target;

  @UiThread
  public LineItemEditor_ViewBinding(LineItemEditor target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing under source or the
    // view is not of the given type. The quoted text is used only in that message.
    target.unknown_permission = Utils.findRequiredViewAsType(source, R.id.line_item_unknown_permission, "field 'unknown_permission'", TextView.class);
    target.actualQuantityLabel = Utils.findRequiredViewAsType(source, R.id.line_item_actual_quantity_label, "field 'actualQuantityLabel'", TextView.class);
    target.actualQuantityContainer = Utils.findRequiredViewAsType(source, R.id.line_item_actual_quantity_container, "field 'actualQuantityContainer'", ViewGroup.class);
    target.code = Utils.findRequiredViewAsType(source, R.id.line_item_code, "field 'code'", EditText.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.line_item_description, "field 'description'", EditText.class);
    target.requestedQuantity = Utils.findRequiredViewAsType(source, R.id.line_item_requested_quantity, "field 'requestedQuantity'", EditText.class);
    target.actualQuantity = Utils.findRequiredViewAsType(source, R.id.line_item_actual_quantity, "field 'actualQuantity'", EditText.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.line_item_price, "field 'price'", EditText.class);
    target.codeRO = Utils.findRequiredViewAsType(source, R.id.line_item_ro_code, "field 'codeRO'", TextView.class);
    target.descriptionRO = Utils.findRequiredViewAsType(source, R.id.line_item_ro_description, "field 'descriptionRO'", TextView.class);
    target.requestedQuantityRO = Utils.findRequiredViewAsType(source, R.id.line_item_ro_requested_quantity, "field 'requestedQuantityRO'", TextView.class);
    target.actualQuantityRO = Utils.findRequiredViewAsType(source, R.id.line_item_ro_actual_quantity, "field 'actualQuantityRO'", TextView.class);
    target.priceRO = Utils.findRequiredViewAsType(source, R.id.line_item_ro_price, "field 'priceRO'", TextView.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.line_item_editor_accept_button, "field 'acceptButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.line_item_editor_cancel_button, "field 'cancelButton'", Button.class);
    target.notes = Utils.findRequiredViewAsType(source, R.id.line_item_notes, "field 'notes'", EditText.class);
    target.notesRO = Utils.findRequiredViewAsType(source, R.id.line_item_ro_notes, "field 'notesRO'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LineItemEditor target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding cannot be reused; calling unbind again throws
    // IllegalStateException.
    this.target = null;

    // Nulling the fields lets the view tree be released while the fragment object lives on.
    target.unknown_permission = null;
    target.actualQuantityLabel = null;
    target.actualQuantityContainer = null;
    target.code = null;
    target.description = null;
    target.requestedQuantity = null;
    target.actualQuantity = null;
    target.price = null;
    target.codeRO = null;
    target.descriptionRO = null;
    target.requestedQuantityRO = null;
    target.actualQuantityRO = null;
    target.priceRO = null;
    target.acceptButton = null;
    target.cancelButton = null;
    target.notes = null;
    target.notesRO = null;
  }
}
