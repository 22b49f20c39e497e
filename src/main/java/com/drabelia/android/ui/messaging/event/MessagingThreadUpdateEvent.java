/*
 * Event wrapping a thread update payload in a public field that can be reassigned.
 */
package com.drabelia.android.ui.messaging.event;

import com.drabelia.android.ui.messaging.model.ThreadUpdateData;

public class MessagingThreadUpdateEvent {
    public ThreadUpdateData data;

    public MessagingThreadUpdateEvent(ThreadUpdateData data) {
        this.data = data;
    }
}
