/*
 * Binds the header holder's title field to the TextView with the header title id found in the
 * given view, and clears that field again on unbind.
 */
package com.drabelia.android.ui.messaging;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SelectRecipientListAdapter$TitleViewHolder_ViewBinding implements Unbinder {
  private SelectRecipientListAdapter.TitleViewHolder target;

  @UiThread
  public SelectRecipientListAdapter$TitleViewHolder_ViewBinding(
      SelectRecipientListAdapter.TitleViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.contacts_grid_title_text, "field 'title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectRecipientListAdapter.TitleViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
  }
}
