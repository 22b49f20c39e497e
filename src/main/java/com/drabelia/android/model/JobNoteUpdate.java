/*
 * Stores a pending change to a job note in job_note_updates through its own DAO, with the fields
 * marked for Gson and the server id sent under the JSON key "id". The update time comes from the
 * AbstractUpdate base, and toString prints it in ISO 8601 next to the remote id.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.dao.JobNoteUpdateDaoImpl;

@DatabaseTable(daoClass = JobNoteUpdateDaoImpl.class, tableName = "job_note_updates")
public class JobNoteUpdate extends AbstractUpdate {

    @Expose
    @DatabaseField
    public String body;

    @SerializedName("id")
    @Expose
    @DatabaseField
    public Long remote_id;

    @Expose
    @DatabaseField
    public Boolean _destroy = null;

    @DatabaseField
    public Long jobId;


    @Expose
    @DatabaseField
    public String uuid;


    @Override
    public String toString() {
        return String.format("%s [%s]: id=%d", getClass().getSimpleName(), ISO8601Serializer.iso8601Date(getUpdateTime()), remote_id);
    }



}
