package com.drabelia.android.ui.events;

import com.drabelia.android.model.Job;

/**
 * Posted once for each job that a sync saved for the first time.
 */
public class JobCreatedEvent {

    private final Job job;

    public JobCreatedEvent(Job job) {
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

}
