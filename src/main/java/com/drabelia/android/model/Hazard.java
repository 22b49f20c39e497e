/*
 * Defines a hazard record that is stored locally through ORMLite, read from and written to JSON
 * through Gson, and passed between Android components as a Parcelable. The uuid is the table's
 * primary key, so new hazards come from create(), which fills it with a random value. A hazard
 * holds two eagerly loaded child collections, standard fields and custom fields, and can belong to
 * a job. realize() turns a prototype into an independent working copy with fresh uuids, and
 * isComplete() checks whether every field that needs a value has one.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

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

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(daoClass = HazardDaoImpl.class, tableName = "hazards")
public class Hazard implements Parcelable {

    public static final String COLUMN_REMOTE_ID = "_id";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_USER_ID = "created_by_user_id";
    public static final String COLUMN_ORDER = "order";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_IS_PROTOTYPE = "is_prototype";

    /**
     * Gson type for reading a JSON array into List<Hazard>; the anonymous TypeToken subclass keeps
     * the generic element type, which a plain List.class would lose.
     */
    public static Type hazardListTypeToken = new TypeToken<List<Hazard>>(){}.getType();

    /**
     * Returns true at once when both collections are null; otherwise every standard field needs a
     * non-empty value and every required custom field needs a value suited to its type. The loops
     * never stop early, so the result depends only on the two flags.
     */
    public boolean isComplete() {
        if (fields == null && customFields == null) {
            return true;
        }

        boolean fieldsComplete = true, customFieldsComplete = true;

        if (fields != null) {
            for (HazardField field : fields) {
                // StringUtils.isEmpty treats null and "" alike, so standard fields with values
                // "yes" and "" make the hazard incomplete.
                if (StringUtils.isEmpty(field.value)) {
                    fieldsComplete = false;
                }
            }
        }

        if (customFields != null) {
            for (CustomField field : customFields) {
                if (field.isRequired()) {
                    boolean valid;
                    // An image field counts as filled when it has an attachment id or when
                    // attachment_pending is TRUE; a null attachment_pending counts as not pending.
                    if (field.type.equals("image")) {
                        valid = (field.attachment_id != null || (field.attachment_pending != null && field.attachment_pending.booleanValue()));
                    }
                    else if (field.type.equals("multi_pick_list")) {
                        // Only a non-null list is needed here, so an empty multiple_values list
                        // still counts as filled.
                        valid = field.multiple_values != null;
                    } else {
                        valid = !StringUtils.isEmpty(field.value);
                    }

					if (!valid) {
						customFieldsComplete = false;
					}
                }
            }
        }

        return (fieldsComplete && customFieldsComplete);
    }

    /**
     * Server-side id, read and written as JSON "id"; HazardUpdate.deleteFor returns null for
     * hazards where it is null.
     */
    @DatabaseField
    @Expose
    @SerializedName("id")
    public Long _id;

    /**
     * Local primary key, so it must be set before the row is saved; create() and realize() both
     * set it.
     */
    @DatabaseField(columnName = COLUMN_UUID, id = true)
    @Expose
    public String uuid;

    @DatabaseField
    @Expose
    public String description;

    @DatabaseField
    @Expose
    public Long order;

    @DatabaseField(columnName = COLUMN_USER_ID)
    @Expose
    @SerializedName("created_by_user_id")
    public Long createdByUserId;

    @DatabaseField(columnName = COLUMN_IS_PROTOTYPE)
    @Expose
    public boolean isPrototype;

    /**
     * Loaded with the hazard and sorted by HazardField's order column; ORMLite finds the rows
     * through the HazardField.hazard foreign column.
     */
    @ForeignCollectionField(eager = true, orderColumnName = HazardField.COLUMN_FIELD_ORDER)
    @Expose
    @SerializedName("fields")
    public Collection<HazardField> fields;

    @ForeignCollectionField(eager = true)
    @Expose
    @SerializedName("custom_fields")
    public Collection<CustomField> customFields;

    /**
     * Foreign key to the owning job; HazardUpdate.deleteFor reads job._id, so the job must be set
     * before deleteFor is called.
     */
    @DatabaseField(foreign = true)
    public Job job;

    public Hazard() {
    }

    /**
     * Use this for new hazards instead of the no-arg constructor, which leaves the primary key
     * null.
     */
    public static Hazard create() {
        Hazard hazard = new Hazard();
        hazard.uuid = UUIDs.random().toString();
        return hazard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        // writeLong cannot carry null, so a null order is written as -1 and the parcel constructor
        // maps -1 back to null; a real order of -1 also comes back as null.
        dest.writeLong(this.order == null ? -1 : this.order);
        dest.writeString(this.description);
        // writeValue keeps a null Long distinct from zero, which writeLong could not.
        dest.writeValue(this.createdByUserId);
        dest.writeByte(this.isPrototype ? (byte) 1 : (byte) 0);
        // The collections are copied into ArrayLists because writeList needs a List. _id and job
        // are not written, so they are null on a hazard rebuilt from the parcel.
        dest.writeList(new ArrayList<HazardField>(this.fields));
        dest.writeList(new ArrayList<CustomField>(this.customFields));
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them; a change to one method must
     * be made in the other too.
     */
    protected Hazard(Parcel in) {
        this.uuid = in.readString();
        long tmpOrder = in.readLong();
        this.order = tmpOrder == -1 ? null : tmpOrder;
        this.description = in.readString();
        this.createdByUserId = (Long) in.readValue(Long.class.getClassLoader());
        this.isPrototype = in.readByte() != 0;
        this.fields = new ArrayList<HazardField>();
        // The raw List cast lets readList fill the field declared as Collection, which now holds a
        // fresh ArrayList.
        in.readList((List) this.fields, HazardField.class.getClassLoader());
        this.customFields = new ArrayList<CustomField>();
        in.readList((List) this.customFields, CustomField.class.getClassLoader());
    }

    public static final Creator<Hazard> CREATOR = new Creator<Hazard>() {
        public Hazard createFromParcel(Parcel source) {
            return new Hazard(source);
        }

        public Hazard[] newArray(int size) {
            return new Hazard[size];
        }
    };

    /**
     * Builds a non-prototype copy with a new uuid, the current user's id and fresh-uuid copies of
     * every field and custom field. _id and job stay null, so the copy counts as a new hazard.
     * Pick lists are copied into new lists, but custom-field multiple_values lists are shared with
     * the source.
     */
    public Hazard realize() {
        final Hazard realizedHazard = create();

        realizedHazard.description = description;
        realizedHazard.order = order;
        realizedHazard.isPrototype = false;
        // The creator is the user id returned by App.prefs(), not the source hazard's creator.
        realizedHazard.createdByUserId = App.prefs().getUserId();
        realizedHazard.fields = new ArrayList<HazardField>(fields.size());
        realizedHazard.customFields = new ArrayList<CustomField>(customFields.size());
        for (HazardField field : fields) {
            final HazardField realizedField = HazardField.create();
            realizedField.isPrototype = false;
            realizedField.pick_list_items = (field.pick_list_items != null ?
                    new ArrayList<String>(field.pick_list_items) : null);
            realizedField.label = field.label;
            realizedField.type = field.type;
            // Only standard fields get this back-reference; the copied custom fields are not
            // linked to the new hazard here.
            realizedField.hazard = realizedHazard;
            realizedField.order = field.order;
            realizedField.value = field.value;
            realizedHazard.fields.add(realizedField);
        }

        for (CustomField field : customFields) {
            final CustomField realizedField = CustomField.create();
            realizedField.pick_list_items = (field.pick_list_items != null ?
                    new ArrayList<String>(field.pick_list_items) : null);
            realizedField.label = field.label;
            realizedField.type = field.type;
            realizedField.order = field.order;
            realizedField.value = field.value;
            realizedField.multiple_values = field.multiple_values;
            realizedField.has_multiple_values = field.has_multiple_values;
            realizedHazard.customFields.add(realizedField);
        }
        return realizedHazard;
    }

    @Override
    public String toString() {
        // %d accepts a null Long and prints "null", so a hazard without a creator still formats.
        return String.format("Hazard: %s (prototype:%b). User=%d, fields=%s, customFields=%s",
                description, isPrototype, createdByUserId, fields, customFields);
    }
}
