package com.drabelia.android.ui.events;

/**
 * Posted after offline jobs were sent to the server, with how many were created.
 */
public class JobsCreatedEvent {

    private final int count;

    public JobsCreatedEvent(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "JobsCreatedEvent: " + count + " job(s) created";
    }

}
