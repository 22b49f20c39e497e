/*
 * Looks up the check mark, avatar and name views of one recipient row by id and stores them in the
 * row holder's fields. On unbind it drops its holder reference first and then nulls all three
 * fields, so the holder no longer points at the row views.
 */
package com.drabelia.android.ui.messaging;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.drabelia.android.ui.component.AvatarView;

public class SelectRecipientListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectRecipientListAdapter.ViewHolder target;

  @UiThread
  public SelectRecipientListAdapter$ViewHolder_ViewBinding(SelectRecipientListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.check = Utils.findRequiredViewAsType(source, R.id.contacts_grid_check, "field 'check'", ImageView.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.contacts_grid_avatar, "field 'avatar'", AvatarView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.contacts_grid_text, "field 'text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectRecipientListAdapter.ViewHolder target = this.target;
    // Unbinding twice throws here because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.check = null;
    target.avatar = null;
    target.text = null;
  }
}
