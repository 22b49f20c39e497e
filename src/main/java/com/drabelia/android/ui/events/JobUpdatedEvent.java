/*
 * Event carrying a Job reference as given at construction, returned unchanged by getJob.
 */
package com.drabelia.android.ui.events;

import com.drabelia.android.model.Job;

public class JobUpdatedEvent {

    private Job job;

    public JobUpdatedEvent(Job job) {
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

}
