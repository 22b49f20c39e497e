/*
 * Stores a hazard entry on a job in the new_hazards table, keyed by a client-side UUID, with its
 * child fields loaded eagerly in order. Instances come from create, or are copied from a Hazard
 * template or another NewHazard through fromHazard and fromNewHazard. Both copy methods give the
 * hazard and each field fresh UUIDs and link each field back to the new hazard. isComplete tells
 * whether every field has a value. Hazards also travel as Parcelables, with their fields written
 * as a list inside the hazard's parcel.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.App;
import com.drabelia.android.db.dao.HazardDaoImpl;
import com.drabelia.android.util.UUIDs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(daoClass = HazardDaoImpl.class, tableName = "new_hazards")
public class NewHazard implements Parcelable {

	public static final String COLUMN_ORDER = "order";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_USER_ID = "created_by_user_id";
	public static final String COLUMN_UUID = "uuid";

	/**
	 * Foreign key to the owning job. It is not written to the parcel, so an instance read back has
	 * job null.
	 */
	@DatabaseField(foreign = true) public NewJob job;
	/**
	 * String primary key set by create rather than by the database, so a hazard needs a uuid
	 * before it is stored.
	 */
	@DatabaseField(id = true) public String uuid;
	@Expose @DatabaseField public Long order;
	@Expose @DatabaseField public String description;
    @Expose
    @DatabaseField(columnName = COLUMN_USER_ID) @SerializedName(COLUMN_USER_ID) public Long createdByUserId;
    /**
     * ORMLite loads the child fields together with the hazard, sorted by their order column, and
     * Gson names them fields_attributes.
     */
    @Expose
    @ForeignCollectionField(eager = true, orderColumnName = "order") @SerializedName("fields_attributes") public Collection<NewHazardField> fieldsAttributes;

    // Parsing
    public static Type newHazardListTypeToken = new TypeToken<List<NewHazard>>() {
    }.getType();

    /**
     * A null collection counts as complete, and so does an empty one. Any field whose value is
     * null or "" makes the result false; for example, values "yes" then "" return false at the
     * second field.
     */
    public boolean isComplete() {
        if (fieldsAttributes == null) return true;

        boolean allFieldsCompleted = true;

        for (NewHazardField field : fieldsAttributes) {
            if (TextUtils.isEmpty(field.value)) allFieldsCompleted = false;
            if (!allFieldsCompleted) return false;
        }

        return true;
    }

    /**
     * Only uuid is set; every other field stays at its default.
     */
    public static NewHazard create() {
        NewHazard newHazard = new NewHazard();
        newHazard.uuid = UUIDs.random().toString();
        return newHazard;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeValue(order);
		dest.writeString(description);
        dest.writeValue(createdByUserId);
        // Copies into an ArrayList because writeList takes a List, while the field is declared as
        // a general Collection.
        dest.writeList(new ArrayList<>(fieldsAttributes));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NewHazard> CREATOR = new Parcelable.Creator<NewHazard>() {
		@Override
		public NewHazard createFromParcel(Parcel in) {
			return new NewHazard(in);
		}

		@Override
		public NewHazard[] newArray(int size) {
			return new NewHazard[size];
		}
	};


	/**
	 * Mirrors writeToParcel: uuid, order, description, creator id, then the field list read into a
	 * fresh ArrayList. The fields' hazard back-links are not restored here.
	 */
	protected NewHazard(Parcel in) {
		uuid = in.readString();
        order = (Long) in.readValue(Long.class.getClassLoader());
		description = in.readString();
        createdByUserId = (Long) in.readValue(Long.class.getClassLoader());

        fieldsAttributes = new ArrayList<>();
		in.readList((List) fieldsAttributes, NewHazardField.class.getClassLoader());
	}

    public NewHazard() {
    }

    /**
     * createdByUserId comes from the user id in the app prefs, not from the template. Each field
     * gets its own uuid and a separate copy of the pick list, so edits to the copy leave the
     * template's list unchanged.
     */
    public static NewHazard fromHazard(Hazard hazard, NewJob job) {
        NewHazard newHazard = NewHazard.create();
        newHazard.job = job;
        newHazard.order = hazard.order;
        newHazard.description = hazard.description;
        newHazard.createdByUserId = App.prefs().getUserId();

        newHazard.fieldsAttributes = new ArrayList<>(hazard.fields.size());

        for (HazardField field : hazard.fields) {
            NewHazardField newHazardField = NewHazardField.create();
            newHazardField.pickListItems = field.pick_list_items == null ? null : new ArrayList<>(field.pick_list_items);
            newHazardField.label = field.label;
            newHazardField.fieldType = field.type;
            // This back-link gives ORMLite the foreign key that ties the stored field to the new
            // hazard.
            newHazardField.hazard = newHazard;
            newHazardField.order = field.order;
            newHazardField.value = field.value;
            newHazard.fieldsAttributes.add(newHazardField);
        }

        return newHazard;
    }

    @Override
    public String toString() {
        return String.format("NewHazard: %s. User=%d, fields=%s", description, createdByUserId, fieldsAttributes);
    }

    /**
     * Works like fromHazard but copies from an existing NewHazard. Field ids are not copied, so
     * the new fields keep id null.
     */
    public static NewHazard fromNewHazard(NewHazard hazard, NewJob job) {
        NewHazard newHazard = NewHazard.create();
        newHazard.job = job;
        newHazard.order = hazard.order;
        newHazard.description = hazard.description;
        newHazard.createdByUserId = App.prefs().getUserId();

        newHazard.fieldsAttributes = new ArrayList<>(hazard.fieldsAttributes.size());

        for (NewHazardField field : hazard.fieldsAttributes) {
            NewHazardField newHazardField = NewHazardField.create();
            newHazardField.pickListItems = field.pickListItems == null ? null : new ArrayList<>(field.pickListItems);
            newHazardField.label = field.label;
            newHazardField.fieldType = field.fieldType;
            newHazardField.hazard = newHazard;
            newHazardField.order = field.order;
            newHazardField.value = field.value;
            newHazard.fieldsAttributes.add(newHazardField);
        }

        return newHazard;
    }

}
