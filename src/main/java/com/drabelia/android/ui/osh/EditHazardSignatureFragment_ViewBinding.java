/*
 * Connects the fragment's three view fields and four button handlers to views in an inflated
 * layout, and undoes that on unbind. The constructor looks up each required view by id, casting it
 * where a type is given, and sets a debouncing click listener that calls the matching fragment
 * method. Each button view is kept in a field so that unbind can remove its listener.
 */
package com.drabelia.android.ui.osh;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.drabelia.android.ui.component.SignOnGlassView;

public class EditHazardSignatureFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private EditHazardSignatureFragment target;

  /**
   * The four button views are kept only so that unbind can detach their listeners.
   */
  private View view2131362183;

  private View view2131362184;

  private View view2131362186;

  private View view2131362185;

  @UiThread
  public EditHazardSignatureFragment_ViewBinding(final EditHazardSignatureFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.signatureView = Utils.findRequiredViewAsType(source, R.id.signature_field, "field 'signatureView'", SignOnGlassView.class);
    target.signedByView = Utils.findRequiredViewAsType(source, R.id.signature_signed_by, "field 'signedByView'", EditText.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.signature_description, "field 'description'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.hs_signature_editor_cancel_button, "method 'onCancelClicked'");
    view2131362183 = view;
    // DebouncingOnClickListener suppresses a quick repeat click, so a double tap on done does not
    // run onSaveClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hs_signature_editor_clear_button, "method 'onClearClicked'");
    view2131362184 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hs_signature_editor_done_button, "method 'onSaveClicked'");
    view2131362186 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hs_signature_editor_delete_button, "method 'deleteClicked'");
    view2131362185 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditHazardSignatureFragment target = this.target;
    // A second unbind call throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signatureView = null;
    target.signedByView = null;
    target.description = null;

    view2131362183.setOnClickListener(null);
    view2131362183 = null;
    view2131362184.setOnClickListener(null);
    view2131362184 = null;
    view2131362186.setOnClickListener(null);
    view2131362186 = null;
    view2131362185.setOnClickListener(null);
    view2131362185 = null;
  }
}
