/*
 * Stores one dependency of a job as an ORMLite row keyed by a string id, holding the completion
 * flag that Job reads in hasUnmetDependencies and getUnmetDependencies. Each row belongs to one
 * parent job through the job foreign field.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.JobDependencyDaoImpl;

@DatabaseTable(tableName = "job_dependencies", daoClass = JobDependencyDaoImpl.class)
public class JobDependency {

    public static final String COLUMN_ID = "id";

    @Expose
    @DatabaseField(id = true)
    public String id;

    @Expose
    @DatabaseField
    public String worker_name;

    @Expose
    @DatabaseField
    public boolean is_complete;

    @Expose
    @DatabaseField
    public long dependent_on;

    @DatabaseField(foreign=true)
    public Job job;

}
