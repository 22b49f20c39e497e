/*
 * Event wrapping a message update payload, held in a final field that is set once at construction.
 */
package com.drabelia.android.ui.messaging.event;

import com.drabelia.android.ui.messaging.model.UpdatedMessageData;

public class MessagingMessageUpdateEvent {
    public final UpdatedMessageData data;

    public MessagingMessageUpdateEvent(UpdatedMessageData data) {
        this.data = data;
    }
}
