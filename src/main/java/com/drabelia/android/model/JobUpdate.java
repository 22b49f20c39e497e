/*
 * Records pending edits to a job's schedule and hazard acknowledgement in job_updates. Rows are
 * tied to the job through remote_id, which carries no @Expose annotation, unlike the four edited
 * fields.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.dao.JobUpdateDaoImpl;

import java.util.Date;

@DatabaseTable(daoClass = JobUpdateDaoImpl.class, tableName = "job_updates")
public class JobUpdate extends AbstractUpdate {

    /**
     * Holds the parent job's _id, copied in by the one-argument constructor.
     */
    @DatabaseField
    public Long remote_id;

    /**
     * ORMLite needs this no-argument constructor to build rows it reads back.
     */
    public JobUpdate() { }

    public JobUpdate(Job parent) {
        this.remote_id = parent._id;
    }


    @Expose @DatabaseField
    public Date cell_point_date;

    @Expose @DatabaseField
    public Date planned_start_at;

    @Expose @DatabaseField
    public Long planned_duration;

    @Expose @DatabaseField
    public Boolean has_acknowledged_hazards;



    @Override
    public String toString() {
        // When remote_id or planned_duration is null, the %d slots print "null" rather than
        // failing.
        return String.format("%s [%s]: job_id=%d, cell_point_date=%s, planned_start_at=%s, planned_duration=%d",
                getClass().getSimpleName(),
                ISO8601Serializer.iso8601Date(getUpdateTime()),
                remote_id,
                cell_point_date,
                planned_start_at,
                planned_duration);
    }




}
