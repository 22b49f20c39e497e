/*
 * Links one worker to one tag with an optional expiry. Rows are stored in worker_tags and read
 * from server JSON using the tag_id and expires_at keys.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.WorkerTaggingDaoImpl;

import java.util.Date;

/**
 * A worker's assignment of a skill or qualification tag represented by the {@link Tag} class.
 *
 */
@DatabaseTable(tableName = "worker_tags", daoClass = WorkerTaggingDaoImpl.class)
public class WorkerTagging {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TAG_ID = "tag_id";
    public static final String COLUMN_WORKER_ID = "worker_id";
    public static final String COLUMN_EXPIRES_AT = "expires_at";
    
    @Expose
    @DatabaseField(id = true)
    public long id;
    
    @Expose
    @SerializedName(COLUMN_TAG_ID)
    @DatabaseField(columnName = COLUMN_TAG_ID)
    public long tagId;
    
    /**
     * Stored as epoch milliseconds and may be null; getTagExpiryMap passes a null through
     * unchanged.
     */
    @Expose
    @SerializedName(COLUMN_EXPIRES_AT)
    @DatabaseField(columnName = COLUMN_EXPIRES_AT, dataType = DataType.DATE_LONG)
    public Date expiresAt;
    
    @DatabaseField(foreign = true)
    public Worker worker;
}
