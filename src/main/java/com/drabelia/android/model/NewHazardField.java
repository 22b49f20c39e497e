/*
 * Stores one input field of a NewHazard in the new_hazard_fields table, keyed by a client-side
 * UUID and linked to its hazard. A field has a type (text, boolean or pick list), a label, and a
 * value held as a string, such as "true" or "false" for booleans. Pick-list choices are kept in
 * one serialized column. It is Parcelable, written and read in one field order.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.HazardFieldDaoImpl;
import com.drabelia.android.util.UUIDs;

import java.util.ArrayList;

@DatabaseTable(daoClass = HazardFieldDaoImpl.class, tableName = "new_hazard_fields")
public class NewHazardField implements Parcelable {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_PICK_LIST = "pick_list";

    public static final String VALUE_BOOLEAN_TRUE = "true";
    public static final String VALUE_BOOLEAN_FALSE = "false";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_FIELD_ORDER = "order";
    public static final String COLUMN_PICK_LIST_ITEMS = "pick_list_items";

	/**
	 * Foreign key to the owning hazard. It is not parcelled, so it must be set again after reading
	 * from a Parcel.
	 */
	@DatabaseField(foreign = true) public NewHazard hazard;
	@DatabaseField(id = true) public String uuid;
	/**
	 * A separate id alongside the uuid key. create leaves it null, and it is not included in the
	 * parcel.
	 */
	@Expose @DatabaseField public Long id;
    @Expose @DatabaseField @SerializedName("field_type") public String fieldType;
    @Expose @DatabaseField public String label;
    @Expose @DatabaseField public String value;
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = COLUMN_PICK_LIST_ITEMS) @SerializedName(COLUMN_PICK_LIST_ITEMS) public ArrayList<String> pickListItems;
    /**
     * Primitive, so an unset order is 0 rather than null.
     */
    @Expose @DatabaseField public long order;

    public static NewHazardField create() {
        NewHazardField newHazardField = new NewHazardField();
        newHazardField.uuid = UUIDs.random().toString();
        return newHazardField;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(fieldType);
		dest.writeString(label);
		dest.writeString(value);
        // writeStringList accepts null, and createStringArrayList in the constructor then returns
        // null, so an absent pick list survives the round trip.
        dest.writeStringList(pickListItems);
        dest.writeLong(order);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NewHazardField> CREATOR = new Parcelable.Creator<NewHazardField>() {
		@Override
		public NewHazardField createFromParcel(Parcel in) {
			return new NewHazardField(in);
		}

		@Override
		public NewHazardField[] newArray(int size) {
			return new NewHazardField[size];
		}
	};

	protected NewHazardField(Parcel in) {
		uuid = in.readString();
        // A missing or empty uuid is replaced with a random one, so every field read from a parcel
        // has a key before it is stored.
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUIDs.random().toString();
        }

		fieldType = in.readString();
		label = in.readString();
		value = in.readString();

        pickListItems = in.createStringArrayList();
        order = in.readLong();
	}

    public NewHazardField() {

    }

    @Override
    public String toString() {
        return String.format("%s(%s)=%s", label, fieldType, value);
    }

}
