/*
 * Represents one ordered stop of a job: a named address with optional coordinates, a completion
 * time and a hazard confirmation flag. Rows go in the steps table, keyed by the server's id. Steps
 * sort by their order value, count as completed when completed_at is set, and match search text
 * against the name.
 */
package com.drabelia.android.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.StepDaoImpl;

import java.util.Date;

@DatabaseTable(tableName = "steps", daoClass = StepDaoImpl.class)
public class Step implements Comparable<Step> {

    public static final String COLUMN_REMOTE_ID = "remote_id";
    public static final String COLUMN_HAZARDS_CONFIRMATION = "hazards_confirmation";
    
    public static final String TAG = "vwork.Step";
    
    /**
     * The server's id serves as the primary key, and Gson reads it from the JSON key id.
     */
    @Expose
    @SerializedName("id")
    @DatabaseField(id = true)
    public long remote_id;

    @DatabaseField(canBeNull=false, foreign=true)
    public Job job;

    @Expose
    @DatabaseField
    public String name;

    @Expose
    @DatabaseField
    public String formatted_address;

    @Expose
    @DatabaseField
    public Double latitude;

    @Expose
    @DatabaseField
    public Double longitude;

    @Expose
    @DatabaseField
    public int order;

    @Expose
    @DatabaseField
    public Date completed_at;

    @Expose
    @SerializedName("hazards_confirmation")
    @DatabaseField(columnName=COLUMN_HAZARDS_CONFIRMATION)
    public boolean hazardsConfirmation;

    /**
     * Returns -1 for an incomplete step, otherwise epoch milliseconds.
     */
    public long getCompletedAtLong() {
        if (completed_at == null) {
            return -1L;
        } else {
            return completed_at.getTime();
        }
    }

    @Override
    public int compareTo(Step another) {
        return order - another.order;
    }

    public boolean isCompleted() {
        return completed_at != null;
    }
    
    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }
    
    /**
     * Call only when hasLocation is true, because unboxing a null coordinate throws
     * NullPointerException.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
    
    /**
     * Matches a substring with case ignored; a step without a name never matches.
     */
    public boolean matchesSearchTerm(String searchTerm) {
        String searchTermLC = searchTerm.toLowerCase();
        return name != null && name.toLowerCase().contains(searchTermLC);
    }

    public static final double GEOPOINT_RATIO = 1e6;
}
