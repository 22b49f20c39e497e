/*
 * Event that flattens a typing payload into the typing user and the thread id, copying both
 * references out at construction.
 */
package com.drabelia.android.ui.messaging.event;

import com.drabelia.android.ui.messaging.model.MessagingUser;
import com.drabelia.android.ui.messaging.model.ThreadTypingData;

public class MessagingThreadTypingEvent {
    public MessagingUser user;
    public String threadId;

    /**
     * Throws NullPointerException if data is null; only the two fields are kept, not the payload
     * object.
     */
    public MessagingThreadTypingEvent(ThreadTypingData data) {
        this.user = data.user;
        this.threadId = data.id;
    }

    @Override
    public String toString() {
        // Requires a non-null user because toString is called on it; MessagingUser does not
        // override toString, so the default Object form is printed.
        return String.format("MessageTypingAction: [user:%s threadId:%s]", user.toString(), threadId);
    }

}
