/*
 * Builds, stores and describes changes to a hazard that are sent to the server. build() compares a
 * new version with an old one and keeps only what differs: the description, standard fields
 * matched by uuid and custom fields matched by server id. It returns null when nothing changed.
 * write() saves the update row and then its child rows, which point back to it through their
 * hazard field. deleteFor() makes a removal request instead.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.HazardCustomFieldUpdateDao;
import com.drabelia.android.db.dao.HazardFieldUpdateDao;
import com.drabelia.android.db.dao.HazardUpdateDao;
import com.drabelia.android.db.dao.HazardUpdateDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(daoClass = HazardUpdateDaoImpl.class, tableName = "hazard_updates")
public class HazardUpdate extends AbstractUpdate {
    /**
     * Server id of the hazard, sent as "id"; it is null for hazards the server has not assigned
     * one.
     */
    @DatabaseField
    @Expose
    @SerializedName("id")
    public Long hazardId;

    @DatabaseField
    @Expose
    @SerializedName("_destroy")
    public Boolean destroy;

    @DatabaseField
    @Expose
    public String description;

    /**
     * Copied from the hazard's own uuid, so an update names the hazard it changes.
     */
    @DatabaseField(canBeNull = false)
    @Expose
    public String uuid;

    /**
     * Local only, not sent.
     */
    @DatabaseField
    public Long jobId;

    /**
     * Sent as "fields_attributes"; ORMLite loads these rows through HazardFieldUpdate.hazard.
     */
    @ForeignCollectionField(eager = true)
    @Expose
    @SerializedName("fields_attributes")
    public Collection<HazardFieldUpdate> fields;

    @ForeignCollectionField(eager = true)
    @Expose
    @SerializedName("custom_fields_attributes")
    public Collection<HazardCustomFieldUpdate> customFields;

    /**
     * A null oldValue makes every field count as changed and always includes the description. The
     * child updates get their hazard link here, which write() needs.
     */
    public static HazardUpdate build(Hazard newValue, Long jobId, boolean isMobileV2, Hazard oldValue) {
        final HazardUpdate update = new HazardUpdate();
        update.jobId = jobId;
        update.hazardId = newValue._id;
        update.uuid = newValue.uuid;

        // Example: old "Slip" and new "Slip" leaves description null, while "Slip" to "Trip" sends
        // "Trip". StringUtils.equals is null-safe.
        if (oldValue == null || !StringUtils.equals(oldValue.description, newValue.description)) {
            update.description = newValue.description;
        }
        if (newValue.fields != null){
            update.fields = new ArrayList<HazardFieldUpdate>();

            for (HazardField field : newValue.fields) {
                // Linear search by uuid; an old field with a null uuid never matches, so a new
                // field without an old match is always sent.
                HazardField match = null;
                if (oldValue != null){
                    for (HazardField oldField : oldValue.fields) {
                        if (oldField.uuid != null && StringUtils.equals(oldField.uuid, field.uuid)){
                            match = oldField;
                            break;
                        }
                    }
                }
                // A field is skipped only when a match exists and its value is equal; changes to
                // label, type or order alone are not detected.
                if (match != null && StringUtils.equals(match.value, field.value)){
                    continue;
                } else {
                    ConditionalLog.i(TAG, "Found change in field %s (%s -> %s)",
                            field,
                            match == null ? "" : match.value,
                            field.value);
                    final HazardFieldUpdate fieldUpdate = HazardFieldUpdate.build(field);
                    fieldUpdate.hazard = update;
                    update.fields.add(fieldUpdate);
                }
            }
        }
        if (newValue.customFields != null) {
            update.customFields = new ArrayList<HazardCustomFieldUpdate>();
            for (CustomField field : newValue.customFields) {
                CustomField match = null;
                if (oldValue != null) {
                    for (CustomField oldField : oldValue.customFields) {
                        // Custom fields are matched by server id, not uuid, so a custom field with
                        // a null id is always sent.
                        if (oldField.id != null && oldField.id.equals(field.id)) {
                            match = oldField;
                            break;
                        }
                    }
                }
                // The attachment id is compared null-safely as well, so attaching a new image with
                // an unchanged value still counts as a change.
                if (match != null && StringUtils.equals(match.value, field.value) 
                    && (match.attachment_id == null ? field.attachment_id == null : match.attachment_id.equals(field.attachment_id))) {
                    continue;
                } else {
                    ConditionalLog.i(TAG, "Found change in field %s (%s -> %s)",
                            field,
                            match == null ? "" : match.value,
                            field.value);
                    final HazardCustomFieldUpdate fieldUpdate = HazardCustomFieldUpdate.build(field);
                    fieldUpdate.hazard = update;
                    update.customFields.add(fieldUpdate);
                }
            }
        }
        // Empty field lists count as no change. Example: identical old and new hazards give null,
        // so callers must check the result before writing.
        if (update.description != null || 
                (update.fields != null && !update.fields.isEmpty()) ||
                (update.customFields != null && !update.customFields.isEmpty())){
            return update;
        } else {
            return null;
        }
    }

    /**
     * Saves the parent row before the children so that each child's hazard reference points at a
     * stored update.
     */
    public void write() throws SQLException {
        HazardUpdateDao dao = Daos.get(HazardUpdate.class);
        dao.createOrUpdate(this);
        if (fields != null) {
            HazardFieldUpdateDao fdao = Daos.get(HazardFieldUpdate.class);
            for (HazardFieldUpdate field : fields) {
                fdao.createOrUpdate(field);
            }
        }
        if (customFields != null) {
            HazardCustomFieldUpdateDao cfDao = Daos.get(HazardCustomFieldUpdate.class);
            for (HazardCustomFieldUpdate cf : customFields) {
                cfDao.createOrUpdate(cf);
            }
        }
    }

    private static final String TAG = "HazardUpdate";

	/**
	 * A hazard with no server id returns null, since the server has nothing to delete. The
	 * hazard's job must be set, because its _id is read.
	 */
	public static HazardUpdate deleteFor(Hazard localHazard) {
		if (localHazard._id == null){
			return null;
		}
		HazardUpdate delete = new HazardUpdate();
		delete.destroy = true;
		delete.uuid = localHazard.uuid;
		delete.hazardId = localHazard._id;
        delete.jobId = localHazard.job._id;
        return delete;
	}

	@Override
	public String toString() {
		return null;
	}
}
