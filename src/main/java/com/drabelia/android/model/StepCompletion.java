/*
 * Queues a step being marked complete or uncomplete, to be sent to the server, and stores it in
 * step_completions. The constructor captures the step's id, its job's local id and the chosen
 * action. Only completed_at, step_id and device_time carry @Expose.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.dao.StepCompletionDaoImpl;

import java.util.Date;

@DatabaseTable(tableName = "step_completions", daoClass = StepCompletionDaoImpl.class)
public class StepCompletion extends AbstractUpdate {

    public static final int ACTION_COMPLETE = 0;
    public static final int ACTION_UNCOMPLETE = 1;

    @DatabaseField
    public long job_id;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date completed_at;

    @DatabaseField
    public int action;
    
    @Expose
    @DatabaseField
    public long step_id;
    
    /**
     * This is not a database column, so its value is lost when the row is reloaded.
     */
    @Expose
    public Date device_time;

    public StepCompletion(Step step, int action) {
        // Copies the inherited update_time into a new Date, so completed_at equals the queueing
        // time without sharing the same instance.
        this.completed_at = new Date(update_time.getTime());
        this.step_id = step.remote_id;
        // step.job must be set, or this throws NullPointerException.
        this.job_id = step.job._id;
        this.action = action;
    }

    public StepCompletion() {
    }

    @Override
    public String toString() {
    	return String.format("%s [%s]: job_id=%d, step_id=%d, action=%d, completed_at=%s", 
    			getClass().getSimpleName(),
    			ISO8601Serializer.iso8601Date(getUpdateTime()),
    			job_id,
    			step_id,
    			action,
    			ISO8601Serializer.iso8601Date(completed_at));
    }
}
