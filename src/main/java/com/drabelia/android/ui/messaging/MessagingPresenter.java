/*
 * Declares what the messaging screens ask of the presenter: listing, reading, naming and
 * soft-deleting threads, sending messages and typing or read notices, fetching older messages
 * through a callback, and applying real-time server messages.
 */
package com.drabelia.android.ui.messaging;

import android.content.Context;

import com.drabelia.android.model.DisplayableChatMessage;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.ui.messaging.model.ServerMessage;

import java.util.List;

public interface MessagingPresenter {

    void createThread(Context context, MessagingThread thread);

    void sendMessageToThread(String threadId, MessagingMessage message);

    void requestEarlierMessages(Context context, String threadId, String messageId, MessageRequestCallback callback);

    void setup(Context context);

    void tearDown();

    void sendTypingNotification(String mThreadId);

    void markThreadAsRead(String threadId);

    List<MessagingThread> getAllThreads(Long jobId);

    MessagingThread getThread(String threadId);

    List<DisplayableChatMessage> getThreadContent(String mThreadId);

    /**
     * In the implementation, both overloads route on the same model and action names and receive
     * the raw JSON as the last argument.
     */
    void handleMessage(ServerMessage message, String string);

    void handleMessage(String model, String action, String string);

    boolean hasThreads(Long jobId);

    void softDeleteThreads(Iterable<String> threadIds);

    void unSoftDeleteThreads(Iterable<String> deletedThreads);

    String getThreadName(String threadId);

}
