package com.drabelia.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.R;
import com.drabelia.android.db.dao.GroupDaoImpl;
import com.drabelia.android.util.Parcels;

import java.util.ArrayList;

/**
 * A company group of workers, delivered with the user session.
 */
@DatabaseTable(tableName = "groups", daoClass = GroupDaoImpl.class)
public class Group implements Parcelable {

    /**
     * The server id is the local primary key, so createOrUpdate replaces the stored group.
     */
    @Expose
    @DatabaseField(id = true)
    public Long id;

    @Expose
    @DatabaseField
    public String name;

    /**
     * Ids of the workers in this group.
     */
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Long> user_ids;

    public Group() {
    }

    protected Group(Parcel in) {
        id = Parcels.readLong(in);
        name = Parcels.readString(in);
        user_ids = Parcels.readLongArrayList(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the order Group(Parcel) reads.
        Parcels.writeLong(id, dest);
        Parcels.writeString(name, dest);
        Parcels.writeLongList(user_ids, dest);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * A placeholder entry for "no group": id -1 cannot clash with server ids. It has no members
     * and is never stored. The name comes from string resources.
     */
    public static Group noGroup(Context context) {
        Group noGroup = new Group();
        noGroup.id = -1L;
        noGroup.name = context.getString(R.string.no_group);
        return noGroup;
    }

    /**
     * Groups are equal when their ids are, so a group read from the database is found in a list
     * loaded separately.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Group)) {
            return false;
        }
        Group other = (Group) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
