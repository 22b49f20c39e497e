/*
 * Connects a MessageThreadFragment to its inflated layout. The constructor finds each required
 * view by id under the source view, casts it and stores it in a fragment field, and wires the send
 * button's click to the fragment's addChatLine. unbind undoes all of this, nulling those fields
 * and removing the click listener, and can run only once per binding.
 */
package com.drabelia.android.ui.messaging;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class MessageThreadFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind nulls it first and treats an already-null value as the sign that
   * bindings were cleared.
   */
  private MessageThreadFragment target;

  /**
   * Kept apart from the fragment's sendButton field so unbind can still detach the click listener
   * after that field is nulled.
   */
  private View sendButtonView;

  @UiThread
  public MessageThreadFragment_ViewBinding(final MessageThreadFragment target, View source) {
    this.target = target;

    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.message_thread_swipe_container, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    View view;
    // One lookup serves both the sendButton field and the click handler, so the quoted description
    // names both and appears in the error if the view is missing from the layout.
    view = Utils.findRequiredView(source, R.id.chat_send, "field 'sendButton' and method 'addChatLine'");
    target.sendButton = Utils.castView(view, R.id.chat_send, "field 'sendButton'", Button.class);
    sendButtonView = view;
    // The debouncing listener drops rapid repeat taps, so a quick double tap yields one
    // addChatLine call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.addChatLine();
      }
    });
    target.chatContent = Utils.findRequiredViewAsType(source, R.id.chat_content, "field 'chatContent'", ListView.class);
    target.chatInput = Utils.findRequiredViewAsType(source, R.id.chat_input, "field 'chatInput'", EditText.class);
    target.typingNotification = Utils.findRequiredViewAsType(source, R.id.chat_typing, "field 'typingNotification'", TextView.class);
    target.jobDetails = Utils.findRequiredViewAsType(source, R.id.message_thread_job_info, "field 'jobDetails'", TextView.class);
    target.threadParticipants = Utils.findRequiredViewAsType(source, R.id.message_thread_participants, "field 'threadParticipants'", TextView.class);
    target.textLength = Utils.findRequiredViewAsType(source, R.id.chat_text_length, "field 'textLength'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageThreadFragment target = this.target;
    // A second call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefresh = null;
    target.sendButton = null;
    target.chatContent = null;
    target.chatInput = null;
    target.typingNotification = null;
    target.jobDetails = null;
    target.threadParticipants = null;
    target.textLength = null;

    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
