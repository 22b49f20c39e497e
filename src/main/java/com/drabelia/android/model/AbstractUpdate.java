/*
 * The base class for update records that ORMLite stores and Gson sends. Each one carries the
 * device location and the time it takes effect. An instance initializer stamps update_time before
 * the constructor body runs, so the constructor can log the class name with a time that is not
 * null.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.drabelia.android.ConditionalLog;

import java.util.Date;

public abstract class AbstractUpdate
{
    @Override
    public abstract String toString();

    /**
     * Must match the update_time field name, since the DatabaseField gives no explicit column
     * name.
     */
    public static final String COLUMN_UPDATE_TIME = "update_time";

    @DatabaseField(generatedId = true)
    public long id;


    //location
    @Expose @DatabaseField public Double mobile_lat;
    @Expose @DatabaseField public Double mobile_lng;
    @Expose @DatabaseField public Double mobile_accuracy;
    //time
    @Expose @DatabaseField(dataType = DataType.DATE_LONG) public Date mobile_effective_at;
    @DatabaseField(dataType = DataType.DATE_LONG) public Date update_time;

    {
        // Runs after super() and before the constructor body, so logCreate below always sees a
        // time.
        update_time = new Date();
    }

    public AbstractUpdate()
    {
        super();
        logCreate();
    }

    public Date getUpdateTime()
    {
        return update_time;
    }

    /**
     * final, so subclasses cannot change what the constructor logs.
     */
    public final void logCreate()
    {
        ConditionalLog.i("UPDATE_CREATE",
                         String.format("Creating %s @ %s", getClass().getSimpleName(), update_time.toString()));
    }
}
