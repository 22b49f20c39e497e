/*
 * Event carrying a newly created messaging thread in a public field that can be reassigned.
 */
package com.drabelia.android.ui.messaging.event;

import com.drabelia.android.model.MessagingThread;

public class MessagingThreadCreateEvent {
    public MessagingThread data;

    public MessagingThreadCreateEvent(MessagingThread data) {
        this.data = data;
    }
}
