/*
 * Immutable event giving a sync type and a job id, stamped with its creation time in milliseconds.
 */
package com.drabelia.android.ui.events;

import com.drabelia.android.service.SyncService2;

public class SyncFinishedEvent {
    private final long date;
    public final SyncService2.SyncType syncType;
    public final long jobId;

    public SyncFinishedEvent(SyncService2.SyncType syncType, long jobId) {
        this.syncType = syncType;
        this.jobId = jobId;
        this.date = System.currentTimeMillis();
    }

    /**
     * The no-argument form defaults to SyncType.FULL and a jobId of -1 instead of a caller-given
     * job.
     */
    public SyncFinishedEvent() {
        this.syncType = SyncService2.SyncType.FULL;
        this.jobId = -1L;
        this.date = System.currentTimeMillis();
    }
}
