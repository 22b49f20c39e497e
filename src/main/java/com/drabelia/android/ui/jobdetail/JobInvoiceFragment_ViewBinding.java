/*
 * Wires a JobInvoiceFragment to its inflated layout. The constructor looks up each required view
 * by id, casts it and stores it in the fragment's fields, then attaches a debounced click listener
 * to the add button that calls showNewLineItemDialog. unbind clears every field the constructor
 * set and detaches that listener. Each binding can be unbound once, and a second call throws. The
 * constructor runs on the UI thread after the layout exists, and a view that is missing or of the
 * wrong type fails its lookup.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drabelia.android.R;

public class JobInvoiceFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind and is null afterwards, which is how unbind detects a repeated
   * call.
   */
  private JobInvoiceFragment target;

  /**
   * Kept apart from target.invoiceAddButton so that unbind can still remove the click listener
   * after the fragment's field has been nulled.
   */
  private View addButtonView;

  @UiThread
  public JobInvoiceFragment_ViewBinding(final JobInvoiceFragment target, View source) {
    this.target = target;

    View view;
    target.invoiceList = Utils.findRequiredViewAsType(source, R.id.invoice_items_list, "field 'invoiceList'", ListView.class);
    target.subtotal = Utils.findRequiredViewAsType(source, R.id.invoice_subtotal_value, "field 'subtotal'", TextView.class);
    target.tax = Utils.findRequiredViewAsType(source, R.id.invoice_tax_value, "field 'tax'", TextView.class);
    target.taxRate = Utils.findRequiredViewAsType(source, R.id.invoice_tax_header, "field 'taxRate'", TextView.class);
    target.total = Utils.findRequiredViewAsType(source, R.id.invoice_total_value, "field 'total'", TextView.class);
    target.totalHeader = Utils.findRequiredViewAsType(source, R.id.invoice_total_header, "field 'totalHeader'", TextView.class);
    target.totalAdjustedWarning = Utils.findRequiredViewAsType(source, R.id.invoice_total_adjusted_warning, "field 'totalAdjustedWarning'", TextView.class);
    target.invoiceTotalsContainer = Utils.findRequiredViewAsType(source, R.id.invoice_totals_container, "field 'invoiceTotalsContainer'", ViewGroup.class);
    target.editTaxRate = Utils.findRequiredViewAsType(source, R.id.invoice_button_edit_tax_rate, "field 'editTaxRate'", ImageButton.class);
    // Looked up as a plain View first because the same view serves both the field and the click
    // handler, and the description string names both for the error raised when the id is absent.
    view = Utils.findRequiredView(source, R.id.invoice_add_button, "field 'invoiceAddButton' and method 'showNewLineItemDialog'");
    target.invoiceAddButton = Utils.castView(view, R.id.invoice_add_button, "field 'invoiceAddButton'", FloatingActionButton.class);
    addButtonView = view;
    // The debouncing listener suppresses rapid repeated clicks, so a quick double tap does not
    // open two new line item dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showNewLineItemDialog();
      }
    });
    target.container = Utils.findRequiredViewAsType(source, R.id.invoice_container, "field 'container'", ViewGroup.class);
    target.invoiceStatus = Utils.findRequiredViewAsType(source, R.id.invoice_status, "field 'invoiceStatus'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JobInvoiceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a second unbind call stops at the check above instead of
    // touching the fragment again.
    this.target = null;

    target.invoiceList = null;
    target.subtotal = null;
    target.tax = null;
    target.taxRate = null;
    target.total = null;
    target.totalHeader = null;
    target.totalAdjustedWarning = null;
    target.invoiceTotalsContainer = null;
    target.editTaxRate = null;
    target.invoiceAddButton = null;
    target.container = null;
    target.invoiceStatus = null;

    // Removing the listener drops the anonymous class's reference to the fragment, which the view
    // would otherwise keep reachable.
    addButtonView.setOnClickListener(null);
    addButtonView = null;
  }
}
