/*
 * Event object carrying a single message count in a public, mutable long.
 */
package com.drabelia.android.ui.messaging.event;

public class MessageCountsUpdatedEvent {
    public long count;

    public MessageCountsUpdatedEvent(long count) {
        this.count = count;
    }
}
