/*
 * Connects EditHazardFragment's five view fields to views found by id in the inflated layout, and
 * sends clicks on the save, cancel and delete buttons to the fragment's handlers. The constructor
 * fills the fields and attaches the listeners. unbind nulls the fields and detaches the listeners,
 * and it can run only once per binding.
 */
package com.drabelia.android.ui.osh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class EditHazardFragment_ViewBinding implements Unbinder {
  /**
   * Kept until unbind and null after it, which is how a repeated unbind is detected.
   */
  private EditHazardFragment target;

  /**
   * The button views are kept here so unbind can still clear their listeners after the fragment's
   * fields are nulled.
   */
  private View saveButtonView;
  private View cancelButtonView;
  private View deleteButtonView;

  @UiThread
  public EditHazardFragment_ViewBinding(final EditHazardFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup: if the id is missing from the layout, the error raised names the field in
    // this description string.
    target.fieldContainer = Utils.findRequiredViewAsType(source, R.id.hazard_field_container, "field 'fieldContainer'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.hazard_editor_save_button, "field 'saveButton' and method 'onSaveClicked'");
    target.saveButton = Utils.castView(view, R.id.hazard_editor_save_button, "field 'saveButton'", Button.class);
    saveButtonView = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a quick double tap runs onSaveClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hazard_editor_cancel_button, "field 'cancelButton' and method 'onCancelClicked'");
    target.cancelButton = Utils.castView(view, R.id.hazard_editor_cancel_button, "field 'cancelButton'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hazard_editor_delete_button, "field 'deleteButton' and method 'deleteClicked'");
    target.deleteButton = Utils.castView(view, R.id.hazard_editor_delete_button, "field 'deleteButton'", ImageButton.class);
    deleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteClicked();
      }
    });
    target.hazard_description = Utils.findRequiredViewAsType(source, R.id.hazard_description, "field 'hazard_description'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditHazardFragment target = this.target;
    // Because target is cleared on the next line, a second call always ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fieldContainer = null;
    target.saveButton = null;
    target.cancelButton = null;
    target.deleteButton = null;
    target.hazard_description = null;

    // The anonymous listeners hold target, so detaching them keeps clicks from reaching a fragment
    // whose views are gone.
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
  }
}
