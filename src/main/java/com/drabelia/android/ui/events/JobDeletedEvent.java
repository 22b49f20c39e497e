/*
 * Event carrying one boxed Long job id, which is not checked and may be null.
 */
package com.drabelia.android.ui.events;

public class JobDeletedEvent {

    private Long jobId;

    public JobDeletedEvent(Long jobId) {
        this.jobId = jobId;
    }

    public Long getJobId() {
        return jobId;
    }

}
