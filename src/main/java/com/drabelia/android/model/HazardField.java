/*
 * Defines one standard hazard field (label, type, value and order) that is stored in hazard_fields
 * under its Hazard, read from and written to JSON through Gson, and passed between components as a
 * Parcelable. uuid is the primary key and is filled by create(). getType() reports a pick list
 * whenever pick list items exist, whatever type is stored. The parcel carries uuid, type, label,
 * value, pick list and order; id, hazard and isPrototype are not carried.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.HazardFieldDaoImpl;
import com.drabelia.android.util.UUIDs;

import java.util.ArrayList;

@DatabaseTable(daoClass = HazardFieldDaoImpl.class, tableName = "hazard_fields")
public class HazardField implements Parcelable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_FIELD_ORDER = "order";
    public static final String COLUMN_IS_PROTOTYPE = "is_prototype";

    /**
     * Values stored in type; a pick list is recognized by getType() from its items as well.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_PICK_LIST = "pick_list";

    /**
     * Boolean fields keep their value as one of these strings, since value is a String.
     */
    public static final String VALUE_BOOLEAN_TRUE = "true";
    public static final String VALUE_BOOLEAN_FALSE = "false";

    @DatabaseField
    @Expose
    public Long id;

    @DatabaseField(columnName = COLUMN_UUID, id = true)
    @Expose
    public String uuid;

    @Expose
    @DatabaseField
    public String type;

    /**
     * Example: stored type "text" with items ["A", "B"] returns "pick_list", while a null or empty
     * item list returns the stored type. Gson reads the field, not this getter, so JSON keeps the
     * stored type.
     */
    public String getType() {
        if (pick_list_items != null && pick_list_items.size() > 0) {
            return TYPE_PICK_LIST;
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    @Expose
    @DatabaseField
    public String label;

    @Expose
    @DatabaseField
    public String value;

    /**
     * Parent hazard; ORMLite fills Hazard.fields by this foreign column.
     */
    @DatabaseField(foreign = true)
    public Hazard hazard;

    /**
     * Hazard.fields is sorted by this column, whose name matches COLUMN_FIELD_ORDER.
     */
    @DatabaseField
    @Expose
    public long order;

    @Expose
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> pick_list_items;

    /**
     * Not exposed, so it is only stored locally; Hazard.realize() sets it to false on copies.
     */
    @DatabaseField(columnName = COLUMN_IS_PROTOTYPE)
    public boolean isPrototype;

    public HazardField() {
    }

    /**
     * Sets the random uuid that the no-arg constructor leaves null; the uuid is required as the
     * primary key.
     */
    public static HazardField create() {
        HazardField field = new HazardField();
        field.uuid = UUIDs.random().toString();
        return field;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.type);
        dest.writeString(this.label);
        dest.writeString(this.value);
        // writeStringList marks a null list, and createStringArrayList returns null for that mark,
        // so a null pick list comes back as null.
        dest.writeStringList(this.pick_list_items);
        dest.writeLong(this.order);
    }

    /**
     * Reads the values in the same order writeToParcel writes them.
     */
    protected HazardField(Parcel in) {
        this.uuid = in.readString();
        this.type = in.readString();
        this.label = in.readString();
        this.value = in.readString();
        this.pick_list_items = in.createStringArrayList();
        this.order = in.readLong();
    }

    public static final Creator<HazardField> CREATOR = new Creator<HazardField>() {
        public HazardField createFromParcel(Parcel source) {
            return new HazardField(source);
        }

        public HazardField[] newArray(int size) {
            return new HazardField[size];
        }
    };

    @Override
    public String toString() {
        return String.format("%s(%s)=%s", label, type, value);
    }
}
