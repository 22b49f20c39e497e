/*
 * Holds a saved snapshot of one custom field's edited state, queued under a HazardUpdate and sent
 * to the server with the JSON keys "id" and "field_type". build() copies the values from a
 * CustomField. The caller then sets the hazard back-reference so that ORMLite stores the row under
 * its parent update.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.HazardCustomFieldUpdateDaoImpl;

import java.util.ArrayList;

@DatabaseTable(daoClass = HazardCustomFieldUpdateDaoImpl.class, tableName = "hazard_custom_field_updates")
public class HazardCustomFieldUpdate {
    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField
    @Expose
    public long order;

    @DatabaseField
    @Expose
    @SerializedName("id")
    public Long hazardCustomFieldId;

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

    @Expose
    @DatabaseField
    public boolean has_multiple_values;

    /**
     * SERIALIZABLE stores the list as a serialized blob, which is why the field is typed as the
     * Serializable ArrayList rather than List.
     */
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> multiple_values;

    @Override
    public String toString() {
        return null;
    }

    /**
     * Copies the custom field's server id so the server can match the change to the field. The
     * multiple_values list is shared with the source, not copied, and the hazard link is left for
     * the caller to set.
     */
    public static HazardCustomFieldUpdate build(CustomField customField) {
        HazardCustomFieldUpdate update = new HazardCustomFieldUpdate();
        update.hazardCustomFieldId = customField.id;
        update.label = customField.label;
        update.type = customField.type;
        update.value = customField.value;
        update.order = customField.order;
        update.has_multiple_values = customField.has_multiple_values;
        update.multiple_values = customField.multiple_values;
        return update;
    }

    /**
     * Foreign column that the parent HazardUpdate's customFields collection is queried by.
     */
    @DatabaseField(foreign = true)
    public HazardUpdate hazard;

}
