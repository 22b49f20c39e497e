/*
 * Maps one period of work on a job, bounded by started_at and ended_at, to the job_periods table
 * and to server JSON. Each row holds the server id, sent as "id", and a locally generated key, and
 * it must reference its Job.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "job_periods")
public class JobPeriod {

    public static final String COLUMN_JOB_ID = "job_id";
    public static final String EVENT_TYPE_PAUSE = "pause";
    public static final String EVENT_TYPE_UNPAUSE = "unpause";

    /**
     * Server-generated ID
     */
    @Expose
    @SerializedName("id")
    @DatabaseField
    public Long id;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a long column.
     */
    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date ended_at;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date started_at;

    /**
     * Locally generated ID
     */
    @DatabaseField(generatedId = true)
    public Long local_id;

    @Expose
    @DatabaseField
    public Long user_id;

    /**
     * canBeNull = false makes the database reject a period that has no job.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    public Job job;

    @Override
    public String toString() {
        // Reads job._id, so job must be set before this is called.
        return String.format("id=%d, job=%d, started_at=%s, ended_at=%s", local_id, job._id, started_at, ended_at);
    }
}
