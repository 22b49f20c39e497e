/*
 * Binds the radioButton field of a SearchablePickListItemsAdapter row holder to the view found
 * under the given root, and clears it again on unbind. The constructor throws if the layout has no
 * radio button of that id.
 */
package com.drabelia.android.ui.adapter;

import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SearchablePickListItemsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SearchablePickListItemsAdapter.ViewHolder target;

  @UiThread
  public SearchablePickListItemsAdapter$ViewHolder_ViewBinding(SearchablePickListItemsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.radioButton = Utils.findRequiredViewAsType(source, R.id.radio_list_item_radiobutton, "field 'radioButton'", RadioButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchablePickListItemsAdapter.ViewHolder target = this.target;
    // Unbinding is allowed once: the target is nulled next, so a second call finds null and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radioButton = null;
  }
}
