/*
 * Holds a queued change to one standard hazard field, stored under a HazardUpdate and sent with
 * the server id as "id" and the type as "field_type". build() copies the values from a HazardField
 * and makes sure the non-null uuid column always gets a value.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.HazardFieldUpdateDaoImpl;
import com.drabelia.android.util.UUIDs;

@DatabaseTable(daoClass = HazardFieldUpdateDaoImpl.class, tableName = "hazard_field_updates")
public class HazardFieldUpdate {
    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField
    @Expose
    public long order;

    @DatabaseField(canBeNull = false)
    @Expose
    public String uuid;

    @DatabaseField
    @Expose
    @SerializedName("id")
    public Long hazardFieldId;

    @DatabaseField
    @Expose
    public String label;

    @DatabaseField
    @Expose
    @SerializedName("field_type")
    public String type;

    @DatabaseField
    @Expose
    public String value;

    @Override
    public String toString() {
        return null;
    }

    /**
     * Uses the raw type field, not getType(), so a "text" field with pick list items is sent as
     * "text". The hazard link is left for the caller to set.
     */
    public static HazardFieldUpdate build(HazardField field) {
        HazardFieldUpdate update = new HazardFieldUpdate();
        update.hazardFieldId = field.id;
        update.label = field.label;
        update.type = field.type;
        update.uuid = field.uuid;
        // A null or empty uuid gets a random one, because the uuid column rejects null.
        if (update.uuid == null || update.uuid.isEmpty())
            update.uuid = UUIDs.random().toString();
        update.value = field.value;
        update.order = field.order;
        return update;
    }

    /**
     * Foreign column that the parent HazardUpdate.fields collection is loaded by.
     */
    @DatabaseField(foreign = true)
    public HazardUpdate hazard;

}
