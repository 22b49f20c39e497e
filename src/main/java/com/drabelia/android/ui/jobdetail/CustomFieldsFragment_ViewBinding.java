/*
 * Looks up the fragment's four layout views from a source view, assigns them to its fields, and
 * clears those fields on unbind. The binding keeps the fragment reference until unbind, which may
 * be called only once.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class CustomFieldsFragment_ViewBinding implements Unbinder {
  private CustomFieldsFragment target;

  @UiThread
  public CustomFieldsFragment_ViewBinding(CustomFieldsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or has the wrong view class; the quoted
    // string names the field in that error.
    target.wrapper = Utils.findRequiredViewAsType(source, R.id.custom_fields_wrapper, "field 'wrapper'", LinearLayout.class);
    target.fieldContainer = Utils.findRequiredViewAsType(source, R.id.custom_fields_container, "field 'fieldContainer'", LinearLayout.class);
    target.customFieldStatus = Utils.findRequiredViewAsType(source, R.id.custom_fields_status, "field 'customFieldStatus'", TextView.class);
    target.customFieldScrollView = Utils.findRequiredViewAsType(source, R.id.custom_field_scrollview, "field 'customFieldScrollView'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomFieldsFragment target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the fragment from holding on to views after unbinding.
    target.wrapper = null;
    target.fieldContainer = null;
    target.customFieldStatus = null;
    target.customFieldScrollView = null;
  }
}
