/*
 * Snapshot of an edited custom field, stored in cf_updates and built from a CustomField by its
 * constructor. The field id is exposed under the JSON name "id", and getUpdateBody nests this
 * object for the request body.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.CustomFieldUpdateDaoImpl;
import com.drabelia.android.model.wrapper.JsonWrapper;

import java.util.ArrayList;
import java.util.Map;

@DatabaseTable(tableName = "cf_updates", daoClass = CustomFieldUpdateDaoImpl.class)
public class CustomFieldUpdate extends AbstractUpdate {

  public static final String TAG = "vwork." + CustomFieldUpdate.class.getSimpleName();

  // The ID of the job the custom field belongs to
  @DatabaseField
  public Long job_id;

  // The ID of the custom field
  @DatabaseField
  @Expose
  @SerializedName("id")
  public Long cf_id;

  @DatabaseField
  @Expose
  public String label;

  // The updated value of the custom field
  @DatabaseField
  @Expose
  public String value;

  @Expose
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  public ArrayList<String> multiple_values;

  @Expose
  @DatabaseField
  public boolean has_multiple_values;

  // If the custom field belongs to a hazard, this will contain the hazard
  // update
  @DatabaseField(canBeNull = true, foreign = true)
  public HazardUpdate hazard;

  public CustomFieldUpdate() {
  }

  /**
   * A null job_id or cf_id prints as "null" with %d rather than failing.
   */
  public String toString() {
    return String.format("%s [%s]: job_id=%d, cf_id=%d",
            this.getClass().getSimpleName(), this.getUpdateTime(),
            job_id, cf_id);
  }

  /**
   * job_id comes from the field's job, or from its hazard's job, and stays null when neither is
   * set. A null value becomes "", and multiple_values shares the field's list rather than copying
   * it.
   */
  public CustomFieldUpdate(CustomField field) {
    if (field.job != null) {
      this.job_id = field.job._id;
    } else if (field.hazard != null) {
      this.job_id = field.hazard.job._id;
    }
    this.cf_id = field.id;
    this.label = field.label;
    this.value = field.value == null ? "" : field.value;
    this.multiple_values = field.multiple_values;
    this.has_multiple_values = field.has_multiple_values;
  }

  /**
   * Places this update in a list under "custom_fields_attributes", then wraps that under "job".
   */
  public Map getUpdateBody() {
    return JsonWrapper.wrap("job", JsonWrapper.wrapInList("custom_fields_attributes", this));
  }

}
