/*
 * Event carrying a messaging thread in a final field set once at construction, so unlike the
 * thread-create event its payload cannot be swapped.
 */
package com.drabelia.android.ui.messaging.event;

import com.drabelia.android.model.MessagingThread;

public class MessagingThreadLocalUpdateEvent {
    public final MessagingThread thread;

    public MessagingThreadLocalUpdateEvent(MessagingThread thread) {
        this.thread = thread;
    }
}
