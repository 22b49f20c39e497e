/*
 * Receives a message request's outcome: the fetched messages, or an error text.
 */
package com.drabelia.android.ui.messaging;

import com.drabelia.android.model.MessagingMessage;

import java.util.List;

public interface MessageRequestCallback {
  void onMessagesReceived(List<MessagingMessage> messages);

  void onError(String message);
}
