/*
 * Represents a date header row that sorts among jobs by its date through the inherited compareTo.
 * Two headers are equal and hash alike when their dates are equal.
 */
package com.drabelia.android.model;

import java.util.Date;

public class JobListHeader extends JobListItem {

    private final Date date;

    public JobListHeader(Date date) {
        this.date = date;
    }

    @Override
    public Date getOrderingDate() {
        return date;
    }

    @Override
    public Long getId() {
        // The id is the negated epoch milliseconds, so a header at 86,400,000 ms has id -86400000.
        // The date must be non-null here.
        return -date.getTime();
    }

    @Override
    public boolean equals(Object another) {
        if (another instanceof JobListHeader) {
            JobListHeader ao = (JobListHeader) another;
            // When either date is null, equality falls back to identity.
            if (ao.getOrderingDate() == null || getOrderingDate() == null)
                return super.equals(another);

            return ao.getOrderingDate().equals(getOrderingDate());
        }

        return super.equals(another);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares dates, so equal headers produce equal hashes.
        if (getOrderingDate() != null)
            return getOrderingDate().hashCode();

        return super.hashCode();
    }
}
