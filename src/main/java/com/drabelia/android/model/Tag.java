/*
 * Represents a skill or qualification tag, loaded from the server into the tags table and passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * id, name, description and expires in the same order, or the values land in the wrong fields.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.TagDaoImpl;
import com.drabelia.android.util.Parcels;

/**
 * A tag used to group workers according to skills and qualifications.
 *
 */
@DatabaseTable(tableName = "tags", daoClass = TagDaoImpl.class)
public class Tag implements Parcelable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";

    @Expose
    @DatabaseField(id = true)
    public Long id;
    
    @Expose
    @DatabaseField
    public String name;
    
    @Expose
    @DatabaseField
    public String description;
    
    @Expose
    @DatabaseField
    public boolean expires;
    
    public Tag() {
    }

    protected Tag(Parcel in) {
        // A leading zero byte marks a null id, and any other byte means a long id follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        name = in.readString();
        description = in.readString();
        // Any non-zero byte is read as true.
        expires = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Parcels.writeLong(id, dest);
        Parcels.writeString(name, dest);
        Parcels.writeString(description, dest);
        Parcels.writeBoolean(expires, dest);
    }

    /**
     * Android uses this to rebuild Tag objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
