/*
 * Stores a worker in the workers table, with the worker's tag assignments loaded eagerly from
 * worker_tags through ORMLite. The Parcelable form carries only id and name, so a Worker rebuilt
 * from a Parcel has null tags and an empty expiry map. getTagExpiryMap turns the tags into a
 * lookup from tag id to expiry, built on the first call and then cached.
 */
package com.drabelia.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.R;
import com.drabelia.android.db.dao.WorkerDaoImpl;
import com.drabelia.android.util.Parcels;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An individual employed by a company who uses the v-work mobile app on a separate device.
 * 
 * A worker may be assigned a set of skills and qualifications, called Tags.
 * 
 *
 */
@DatabaseTable(tableName = "workers", daoClass = WorkerDaoImpl.class)
public class Worker implements Parcelable {

    public static final String COLUMN_ID = "id";
    
    @Expose
    @DatabaseField(id = true)
    public Long id;

    @Expose
    @DatabaseField
    public String name;

    @Expose
    @ForeignCollectionField(eager = true)
    public Collection<WorkerTagging> tags;
    
    /**
     * Marked transient so Gson and Java serialization skip this cache; it is rebuilt from tags on
     * demand.
     */
    private transient Map<Long, Date> tagExpiryMap;
    
    public Worker() {
    }

    protected Worker(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {        
        Parcels.writeLong(id, dest);
        Parcels.writeString(name, dest);
    }

    public static final Parcelable.Creator<Worker> CREATOR = new Parcelable.Creator<Worker>() {
        @Override
        public Worker createFromParcel(Parcel in) {
            return new Worker(in);
        }

        @Override
        public Worker[] newArray(int size) {
            return new Worker[size];
        }
    };

    /**
     * Builds an unsaved placeholder Worker with id -1 and the localized no_worker text.
     */
    public static Worker noWorker(Context context) {
        Worker noWorker = new Worker();
        noWorker.id = -1L;
        noWorker.name = context.getString(R.string.no_worker);
        return noWorker;
    }
    
    public Map<Long, Date> getTagExpiryMap() {
        // The map is built only once, so changes to tags after the first call are not reflected.
        // With duplicate tag ids the last tagging wins: a tagging for tag 7 expiring at time T
        // followed by one with no expiry leaves 7 mapped to null.
        if (tagExpiryMap == null) {
            tagExpiryMap = new HashMap<Long, Date>(tags == null ? 0 : tags.size());
            
            if (tags != null) {
                for (WorkerTagging tagging : tags) {
                    tagExpiryMap.put(tagging.tagId, tagging.expiresAt);
                }
            }
        }
        return tagExpiryMap;
    }

}
