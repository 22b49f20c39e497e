/*
 * Binds SignatureFieldDialogFragment's six view fields by id and wires the done, cancel and delete
 * buttons to their handler methods; unbind reverses both. Each lookup fails when the view is
 * missing or has the wrong type, naming the quoted field in the message. The button views are kept
 * in their own fields, so unbind can still remove their click listeners after the target's fields
 * are cleared.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.drabelia.android.ui.component.SignOnGlassView;

public class SignatureFieldDialogFragment_ViewBinding implements Unbinder {
  private SignatureFieldDialogFragment target;

  private View doneButtonView;

  private View cancelButtonView;

  private View deleteButtonView;

  @UiThread
  public SignatureFieldDialogFragment_ViewBinding(final SignatureFieldDialogFragment target,
      View source) {
    // The target is kept only until unbind; a second unbind finds null and throws
    // IllegalStateException.
    this.target = target;

    View view;
    target.signOnGlassView = Utils.findRequiredViewAsType(source, R.id.signature_field, "field 'signOnGlassView'", SignOnGlassView.class);
    target.signedBy = Utils.findRequiredViewAsType(source, R.id.signature_signed_by, "field 'signedBy'", EditText.class);
    target.signatureDescription = Utils.findRequiredViewAsType(source, R.id.signature_description, "field 'signatureDescription'", TextView.class);
    // Each button is looked up once as a plain View, which then serves both for the typed field
    // and for attaching the listener.
    view = Utils.findRequiredView(source, R.id.signature_editor_done_button, "field 'doneButton' and method 'onDoneButtonClicked'");
    target.doneButton = Utils.castView(view, R.id.signature_editor_done_button, "field 'doneButton'", Button.class);
    doneButtonView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous click has been
    // fully handled, so a quick double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneButtonClicked();
      }
    });
    // The cancel button follows the same pattern and routes to onCancelButtonClicked, which
    // discards the edits before dismissing.
    view = Utils.findRequiredView(source, R.id.signature_editor_cancel_button, "field 'cancelButton' and method 'onCancelButtonClicked'");
    target.cancelButton = Utils.castView(view, R.id.signature_editor_cancel_button, "field 'cancelButton'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelButtonClicked();
      }
    });
    // The delete button routes to onDeleteButtonClicked, which clears the views but leaves the
    // dialog open.
    view = Utils.findRequiredView(source, R.id.signature_editor_delete_button, "field 'deleteButton' and method 'onDeleteButtonClicked'");
    target.deleteButton = Utils.castView(view, R.id.signature_editor_delete_button, "field 'deleteButton'", ImageButton.class);
    deleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignatureFieldDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signOnGlassView = null;
    target.signedBy = null;
    target.signatureDescription = null;
    target.doneButton = null;
    target.cancelButton = null;
    target.deleteButton = null;

    // The listeners are removed from the views as well, so a click after unbind cannot reach a
    // fragment whose bound fields are now null.
    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
  }
}
