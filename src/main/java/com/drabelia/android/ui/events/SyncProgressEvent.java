package com.drabelia.android.ui.events;

import com.drabelia.android.service.SyncService2;

import java.util.Date;

/**
 * Progress of a running sync. A progress from 0 to 99 means running; 100 or more, or a negative
 * value, means the sync has ended. The date is when the event was made.
 */
public class SyncProgressEvent {

    public final SyncService2.SyncType syncType;
    private final int progress;
    private final String message;
    /**
     * True when the sync stopped on an error (the message then says why).
     */
    private final boolean status;
    private final Date date;

    /**
     * Used by the v1 sync service, which only runs full syncs.
     */
    public SyncProgressEvent(int progress, String message, boolean status) {
        this(SyncService2.SyncType.FULL, progress, message, status);
    }

    public SyncProgressEvent(SyncService2.SyncType syncType, int progress, String message, boolean status) {
        this.syncType = syncType;
        this.progress = progress;
        this.message = message;
        this.status = status;
        this.date = new Date();
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

}
