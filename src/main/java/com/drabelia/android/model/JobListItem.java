/*
 * Base type for job list rows, both jobs and date headers, which supplies date-based ordering and
 * an id for each row.
 */
package com.drabelia.android.model;

import java.util.Date;

public abstract class JobListItem implements Comparable<JobListItem> {

    public abstract Date getOrderingDate();

    public abstract Long getId();

    @Override
    public int compareTo(JobListItem another) {
        // Undated items sort after all dated ones and compare equal to each other. For example,
        // [null, Mar 2, Mar 1] sorts to [Mar 1, Mar 2, null].
        if (getOrderingDate() == null) {
            if (another.getOrderingDate() == null)
                return 0;

            return 1;
        }

        if (another.getOrderingDate() == null)
            return -1;


        return getOrderingDate().compareTo(another.getOrderingDate());
    }
}
