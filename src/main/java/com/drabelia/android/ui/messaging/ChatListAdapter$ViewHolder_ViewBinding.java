/*
 * Butterknife binding that fills a ChatListAdapter.ViewHolder's view fields from a row view and
 * clears them again. The constructor does all the lookups. unbind releases the holder and can be
 * called only once.
 */
package com.drabelia.android.ui.messaging;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.drabelia.android.ui.component.AvatarView;

public class ChatListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ChatListAdapter.ViewHolder target;

  @UiThread
  public ChatListAdapter$ViewHolder_ViewBinding(ChatListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.chat_item_text, "field 'text'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.chat_item_date, "field 'date'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.chat_item_image, "field 'image'", ImageView.class);
    target.background = Utils.findRequiredViewAsType(source, R.id.chat_item_background, "field 'background'", ViewGroup.class);
    // The four optional lookups here leave the field null when the row's layout lacks that id. The
    // four required lookups above throw instead. So a holder may have only some of its avatar and
    // error views set.
    target.avatarLeft = Utils.findOptionalViewAsType(source, R.id.avatar_left, "field 'avatarLeft'", AvatarView.class);
    target.avatarRight = Utils.findOptionalViewAsType(source, R.id.avatar_right, "field 'avatarRight'", AvatarView.class);
    target.errorIcon = Utils.findOptionalViewAsType(source, R.id.chat_item_error_icon, "field 'errorIcon'", ImageView.class);
    target.errorText = Utils.findOptionalViewAsType(source, R.id.chat_item_error_text, "field 'errorText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatListAdapter.ViewHolder target = this.target;
    // A second unbind fails fast rather than nulling an already released holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are cleared, so this binding no longer
    // holds the holder after unbind.
    this.target = null;

    target.text = null;
    target.date = null;
    target.image = null;
    target.background = null;
    target.avatarLeft = null;
    target.avatarRight = null;
    target.errorIcon = null;
    target.errorText = null;
  }
}
