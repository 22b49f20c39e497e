/*
 * Event carrying only its creation time in milliseconds, held privately.
 */
package com.drabelia.android.ui.events;

public class SyncStartedEvent {
    private final long date;

    public SyncStartedEvent() {
        this.date = System.currentTimeMillis();
    }
}
