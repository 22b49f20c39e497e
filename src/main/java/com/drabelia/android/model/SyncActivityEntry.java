/*
 * Logs one sync event as a row in sync_activity. Each row keeps a type code, whether the event
 * succeeded, a description and an error text. When a Throwable is given, the row also keeps its
 * message and stack traces. The constructor stamps timestamp with the current time, so an entry
 * should be built when the event happens.
 */
package com.drabelia.android.model;

import android.os.Bundle;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.SyncActivityEntryDaoImpl;

import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;

@DatabaseTable(tableName="sync_activity", daoClass=SyncActivityEntryDaoImpl.class)
public class SyncActivityEntry {
    
    public static final int EVENT_TYPE_GENERIC = 0;
    public static final int EVENT_TYPE_UPLOAD = 1;
    public static final int EVENT_TYPE_DOWNLOAD = 2;
    public static final int EVENT_TYPE_LOCATION = 3;
    public static final int EVENT_TYPE_FROM_SERVER = 4;
    public static final int EVENT_TYPE_FROM_SERVER_DELETE = 5;
    
    /**
     * Column names used in ORMLite queries, such as sorting entries by time.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIMESTAMP = "timestamp"; 

    @DatabaseField(generatedId=true)
    public long _id;
    
    @DatabaseField
    public int event_type;
    
    @DatabaseField
    public boolean success;
    
    @DatabaseField
    public String description;
    
    @DatabaseField(dataType=DataType.DATE_LONG)
    public Date timestamp;
    
    @DatabaseField
    public String error;
    
    @DatabaseField
    public String exception_message;
    
    @DatabaseField
    public String exception_root;
    
    @DatabaseField
    public String exception_root_message;

    @DatabaseField
    public String exception_stack;
    
    // ORMLite needs this:
    public SyncActivityEntry() {
    }

    public SyncActivityEntry(int eventType, boolean success, String description, String error, Throwable t) {
        this.event_type = eventType;
        this.success = success;
        this.description = description;
        this.timestamp = new Date();
        this.error = error;
        
        // With no Throwable, all exception columns stay null.
        if (t != null) {
        
            exception_message = t.getMessage();
    
            // Holds the full stack trace, including its chain of causes, as one string.
            exception_stack = ExceptionUtils.getStackTrace(t);
            
            // The root-cause columns are filled only when getRootCause returns non-null. They then
            // hold that cause's own stack trace and a summary message.
            if (ExceptionUtils.getRootCause(t) != null) {
                exception_root = ExceptionUtils.getStackTrace(ExceptionUtils.getRootCause(t));
                exception_root_message = ExceptionUtils.getRootCauseMessage(t);
            }
        } 
    }
    
    /**
     * For an error given as another object, such as an Intent; its text is stored as the error.
     */
    public SyncActivityEntry(int eventType, boolean success, String description, Object error, Throwable t) {
        // A null error stays null rather than becoming the text "null".
        this(eventType, success, description, error == null ? null : error.toString(), t);
    }

    public SyncActivityEntry(Bundle state) {
    }
}
