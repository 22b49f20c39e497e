/*
 * Event wrapping one received chat message; the payload sits in a public field that listeners can
 * reassign.
 */
package com.drabelia.android.ui.messaging.event;

import com.drabelia.android.ui.messaging.model.ReceivedMessageData;

public class MessagingMessageCreateEvent {
    public ReceivedMessageData data;

    public MessagingMessageCreateEvent(ReceivedMessageData data) {
        this.data = data;
    }
}
