/*
 * Holds one load result: the job list, new jobs and three template counts; jobById scans jobs in
 * order and returns null when none matches.
 */
package com.drabelia.android.ui.loader;

import com.drabelia.android.model.Job;
import com.drabelia.android.model.NewJob;

import java.util.ArrayList;
import java.util.List;

public class JobLists {
    public List<Job> jobs = new ArrayList<>();
    public List<NewJob> newJobs = new ArrayList<>();

    public Job jobById(long id) {
        for (Job job : jobs) {
            if (job._id == id) return job;
        }
        return null;
    }

    public long jobTemplateCount;
    public long incidentTemplateCount;
    public long quoteTemplateCount;
}
