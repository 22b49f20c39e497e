/*
 * Immutable event wrapping one SyncActivityEntry; getEvent returns that wrapped entry itself, not
 * this event.
 */
package com.drabelia.android.ui.events;

import com.drabelia.android.model.SyncActivityEntry;

public class SyncActivityAddedEvent {
    private final SyncActivityEntry event;

    public SyncActivityAddedEvent(SyncActivityEntry event) {
        this.event = event;
    }

    public SyncActivityEntry getEvent() {
        return event;
    }
}
