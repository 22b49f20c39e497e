/*
 * Binds the checkbox field of a MultiPickItemAdapter row holder to the view found under the given
 * root, and clears that field again on unbind. The constructor throws if the layout has no
 * checkbox of that id.
 */
package com.drabelia.android.ui.adapter;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class MultiPickItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MultiPickItemAdapter.ViewHolder target;

  @UiThread
  public MultiPickItemAdapter$ViewHolder_ViewBinding(MultiPickItemAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkable_list_item_checkbox, "field 'checkbox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MultiPickItemAdapter.ViewHolder target = this.target;
    // Unbinding is allowed once: the target is nulled here, so a second call finds null and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkbox = null;
  }
}
