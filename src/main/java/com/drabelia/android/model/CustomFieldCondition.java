/*
 * ORMLite row of the conditions table, keyed by a string id and tied to a required Job; job
 * carries no @Expose, unlike custom_field_id, value and section_id.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.CustomFieldConditionDaoImpl;

@DatabaseTable(tableName = "conditions", daoClass = CustomFieldConditionDaoImpl.class)
public class CustomFieldCondition {
  public static final String COLUMN_ID = "id";

  @DatabaseField(id = true)
  @Expose
  public String id;

  @DatabaseField(canBeNull = false, foreign = true)
  public Job job;

  @DatabaseField
  @Expose
  public String custom_field_id;
  @DatabaseField
  @Expose
  public String value;
  @DatabaseField
  @Expose
  public String section_id;
}
