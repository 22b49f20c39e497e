/*
 * Persisted, parcelable model of one form field, optionally linked to a Job or a Hazard, stored by
 * ORMLite in the custom_fields table and read according to its type string. Edits go through
 * updateValue or updateValues, which report whether anything changed; persistUpdate then saves the
 * row and stores a CustomFieldUpdate snapshot of it. completed and isValid decide whether a
 * required field is filled in, while getUiType, getDisplayValue and getPrintableValue turn type
 * and value into a widget kind, display text or HTML. Only part of the fields cross a Parcel,
 * written and read in one fixed order.
 */
package com.drabelia.android.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDaoImpl;
import com.drabelia.android.ui.component.signature.SignatureData;
import com.drabelia.android.util.Base64;
import com.drabelia.android.util.ConditionalLogicValidator;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.Parcels;
import com.drabelia.android.util.TimeFunctions;
import com.drabelia.android.util.UUIDs;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * CustomField model. After making edits to a custom field, call persistUpdate
 */
@DatabaseTable(tableName = "custom_fields", daoClass = CustomFieldDaoImpl.class)
public class CustomField implements CustomFieldBase, Parcelable {
  public static final String COLUMN_UUID = "uuid";
  private static final String TAG = CustomField.class.getSimpleName();
  public static final String COLUMN_ID = "id";

  /**
   * Rebuilds instances through the private Parcel constructor, so the read order there must match
   * writeToParcel.
   */
  public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
    @Override
    public CustomField createFromParcel(Parcel in) {
      return new CustomField(in);
    }

    @Override
    public CustomField[] newArray(int size) {
      return new CustomField[size];
    }
  };

  @Expose
  @DatabaseField(id = true)
  public Long id;
  @Expose
  @DatabaseField
  public String label;
  @Expose
  @DatabaseField
  public String type;
  @Expose
  @DatabaseField
  public boolean hidden;
  @Expose
  @DatabaseField(defaultValue = "false")
  public boolean required = false;
  @Expose
  @DatabaseField
  public boolean read_only = false;
  @Expose
  @DatabaseField
  public String value;
  @Expose
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  public ArrayList<String> multiple_values;
  @Expose
  @DatabaseField
  public boolean has_multiple_values;
  @Expose
  @DatabaseField
  public String custom_field_id;
  @Expose
  @DatabaseField(canBeNull = true)
  public String pick_list_id;
  @Expose
  @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
  public ArrayList<String> pick_list_items;
  /**
   * Preferred over attachment_id by getAttachmentIdLocal when set.
   */
  @Expose
  @DatabaseField(canBeNull = true)
  public Long attachment_id_local = null;
  @Expose
  @DatabaseField
  public Long attachment_id;
  @Expose
  @DatabaseField
  public String attachment_type;
  @DatabaseField
  public String uuid;
  @Expose
  @DatabaseField
  public int order;
  @Expose
  @DatabaseField
  public Boolean attachment_pending;
  @Expose
  @DatabaseField
  public String section_id;

  /**
   * Checkbox state is stored as text in value; only "1" counts as checked in completed and
   * getDisplayValue, so any other text, including null, reads as unchecked.
   */
  public static final String CHECKBOX_TRUE_VALUE = "1";
  public static final String CHECKBOX_FALSE_VALUE = "0";

  public static final String SECTION_HEAD_TYPE = "section_header";

  /**
   * The job that this custom field belongs to, if any.
   */
  @DatabaseField(canBeNull = true, foreign = true)
  public Job job;

  /**
   * The hazard that this custom field belongs to, if any.
   */
  @DatabaseField(canBeNull = true, foreign = true)
  public Hazard hazard;

  public CustomField() {

  }

  /**
   * Reads the eleven values in the exact order writeToParcel writes them; hidden, required,
   * read_only, uuid, job, hazard, custom_field_id, attachment_id_local, attachment_type and
   * attachment_pending are not carried and keep their defaults.
   */
  private CustomField(Parcel in) {
    id = Parcels.readLong(in);
    type = Parcels.readString(in);
    label = Parcels.readString(in);
    value = Parcels.readString(in);
    multiple_values = (ArrayList<String>) Parcels.readStringList(in);
    has_multiple_values = Parcels.readBoolean(in);
    pick_list_id = Parcels.readString(in);
    order = Parcels.readInteger(in);
    section_id = Parcels.readString(in);
    attachment_id = Parcels.readLong(in);
    pick_list_items = (ArrayList<String>) Parcels.readStringList(in);
  }

  @Override
  public String getUuid() {
    // The fallback joins label, type and id as text, so null parts appear as "null"; the same
    // three values always give the same name-based UUID, using the platform default charset for
    // the bytes.
    String uuidSuffixFallback = label + type + id;
    if (uuid == null) {
      return UUID.nameUUIDFromBytes(uuidSuffixFallback.getBytes()).toString();
    }
    return uuid;
  }

  /**
   * Use this rather than the bare constructor when a new field needs its own stored random uuid.
   */
  public static CustomField create() {
    CustomField cf = new CustomField();
    cf.uuid = UUIDs.random().toString();
    return cf;
  }

  /**
   * When noneToEmpty is true the value must not be null, since equals is called on it; the
   * pick-list placeholder "None" is then stored as an empty string.
   */
  public boolean updateValue(String value, boolean noneToEmpty) {
    if (noneToEmpty && value.equals("None")) {
      value = "";
    }
    return updateValue(value);
  }

  /**
   * Null becomes "", so a field holding "" reports no change for null; returns true only when the
   * stored text actually differs.
   */
  public boolean updateValue(String value) {
    if (value == null) {
      value = "";
    }
    if (!value.equals(this.value)) {
      this.value = value;
      return true;
    }
    return false;
  }

  /**
   * Compares as sets, so order and duplicates are ignored: ["a","b"] against ["b","a","a"] counts
   * as unchanged and returns false. multiple_values must already be non-null; on a change the
   * existing list is cleared and refilled in place.
   */
  public boolean updateValues(ArrayList<String> values) {
    ConditionalLog.i(TAG, "Edited field! After: %s", this.getMultipleValues());
    Set<String> before = new HashSet<String>(this.getMultipleValues());
    Set<String> after = new HashSet<String>(values);
    if (!after.equals(before)) {
      this.getMultipleValues().clear();
      this.getMultipleValues().addAll(values);
      return true;
    }
    return false;
  }

  /**
   * Saves the row first, then stores a CustomFieldUpdate built from the current state; an
   * SQLException is only printed, so a failure after the first step leaves the row saved with no
   * snapshot.
   */
  public void persistUpdate(Activity a) {
    try {
      Daos.get(CustomField.class).update(this);
      CustomFieldUpdate c = new CustomFieldUpdate(this);
      Daos.get(CustomFieldUpdate.class).create(c);
      ConditionalLog.i(TAG, "Updated custom field %s with value %s", this.getUuid(), this.value);
    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  /**
   * A field passes if it is optional, filled in, or hidden by conditional logic; completed runs
   * before the visibility check and may touch files for image fields.
   */
  public boolean isValid(CustomFieldFileManager manager) {
    return !required || completed(manager) || !ConditionalLogicValidator.isConditionallyVisible(this);
  }

  public boolean completed(CustomFieldFileManager manager) {
    if (CUSTOM_FIELD_TYPE_IMAGE.equals(type)) {
      // Image fields count as done when a file exists: the fixed PDF name for PDF attachments,
      // otherwise a thumbnail.
      if (isPDFType()) {
        return manager.getFileIfExists(this, "vworkfile.pdf") != null;
      } else {
        return manager.getThumbnailIfExists(this) != null;
      }
    } else if (CUSTOM_FIELD_TYPE_CHECKBOX.equals(type)) {
      return value != null && CHECKBOX_TRUE_VALUE.equals(value);
    } else if (CUSTOM_FIELD_TYPE_MULTI_PICK_LIST.equals(type)) {
      return multiple_values != null && !multiple_values.isEmpty();
    } else if (CUSTOM_FIELD_TYPE_SIGNATURE.equals(type)) {
      // An empty JSON object "{}" is treated as an unsigned signature.
      return value != null && !"".equals(value) && !"{}".equals(value);
    } else if (CUSTOM_FIELD_TYPE_PICK_LIST.equals(type)) {
      // "None" is the empty choice of a pick list and does not count as filled.
      return value != null && !"None".equals(value) && !"".equals(value);
    } else if (CUSTOM_FIELD_TYPE_DATE_TIME.equals(type)) {
      return value != null && !"".equals(value);
    } else {
      return value != null && !"".equals(value);
    }
  }

  @Override
  public String getDisplayValue(Context context) {
    // Date-time values are parsed and shown as medium date plus time in the device's format;
    // unparsable or empty text gives "".
    if (CUSTOM_FIELD_TYPE_DATE_TIME.equals(type)) {
      if (value != null && !"".equals(value)) {
        try {
          Date d = TimeFunctions.parseDate(this.value);
          return DateFormat.getMediumDateFormat(context).format(d) + ", " + DateFormat.getTimeFormat(context).format(d);
        } catch (ParseException e) {
          return "";
        }
      } else {
        return "";
      }
    } else if (CUSTOM_FIELD_TYPE_CHECKBOX.equals(type)) {
      boolean checked = CHECKBOX_TRUE_VALUE.equals(value);
      // For example value "1" with label "Done" gives "[ x ] Done".
      return (checked ? "[ x ] " : "[   ] ") + this.label;
    } else if (CUSTOM_FIELD_TYPE_CURRENCY.equals(type)) {
      return App.prefs().getCurrencySymbol() + " " + value;
    } else if (CUSTOM_FIELD_TYPE_MULTI_PICK_LIST.equals(type)) {
      return StringUtils.join(multiple_values, ", ");
    } else if (CUSTOM_FIELD_TYPE_SIGNATURE.equals(type) && value != null && !StringUtils.isEmpty(value)) {
        // Signature values are JSON; the summary uses the signed-at time, or "" when absent, and
        // the signer. If parsing yields null the code falls through to the raw value.
        SignatureData signatureData = GsonInstance.getSignatureInstance()
            .fromJson(value, SignatureData.class);
        if (signatureData != null) {
          return context.getString(R.string.signature_summary,
              (signatureData.getSignedAt() != null ?
                  java.text.DateFormat.getDateTimeInstance().format(
                      signatureData.getSignedAt()) : ""),
                  signatureData.getSignedBy());
        }
    }
    // Every other type, and a signature with empty value, shows the stored text unchanged, which
    // may be null.
    return this.value;
  }

  /**
   * type must be non-null here, as equals is called on the result of getType.
   */
  public boolean isSectionHeader() {
    return getType().equals(CustomField.SECTION_HEAD_TYPE);
  }

  public boolean isJobField() {
    return this.job != null;
  }

  @Override
  public String getType() {
    return this.type;
  }

  @Override
  public boolean isHidden() {
    return this.hidden;
  }

  @Override
  public String getCustomFieldId() {
    return String.valueOf(this.id);
  }

  @Override
  public String getLabel() {
    return this.label;
  }

  @Override
  public boolean isRequired() {
    return this.required;
  }

  @Override
  public boolean isHazardField() {
    return this.hazard != null;
  }

  @Override
  public boolean isReadOnly() {
    return this.read_only;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  @Override
  public ArrayList<String> getMultipleValues() {
    return this.multiple_values;
  }

  @Override
  public String getPickListId() {
    return this.pick_list_id;
  }

  @Override
  public ArrayList<String> getPickListItems() {
    return this.pick_list_items;
  }

  /**
   * Branch order decides the result: hidden wins over everything, a PDF attachment wins over type
   * and read-only, read-only variants come next, and a read-only header falls through to HEADER. A
   * type matching nothing yields UNKNOWN.
   */
  @Override
  public UiType getUiType(Set<String> customFieldPickLists) {
    if (this.hidden) {
      return UiType.HIDDEN;
    } else if (isPDFType()) {
      return UiType.IMAGE_PDF;
    } else if (isReadOnly() && CUSTOM_FIELD_TYPE_IMAGE.equals(this.getType())) {
      return UiType.IMAGE_RO;
    } else if (isReadOnly() && CUSTOM_FIELD_TYPE_CHECKBOX.equals(this.getType())) {
      return UiType.CHECKBOX_RO;
    } else if (isReadOnly() && CUSTOM_FIELD_TYPE_SIGNATURE.equals(this.getType())) {
      return UiType.SIGNATURE_READ_ONLY;
    } else if (isReadOnly() && CUSTOM_FIELD_TYPE_MULTI_PICK_LIST.equals(this.getType())) {
      return UiType.MULTI_PICK_LIST_READ_ONLY;
    } else if (isReadOnly() && !CUSTOM_FIELD_TYPE_HEADER.equals(this.getType())) {
      return UiType.READ_ONLY;
    } else if (CUSTOM_FIELD_TYPE_URL.equals(this.getType())) {
      return UiType.URL;
    } else if (CUSTOM_FIELD_TYPE_FREE_TEXT.equals(this.getType())) {
      return UiType.TEXT;
    } else if (CUSTOM_FIELD_TYPE_TEXT.equals(this.getType())) {
      return UiType.TEXT;
    } else if (CUSTOM_FIELD_TYPE_PICK_LIST.equals(this.getType())) {
      return UiType.PICK_LIST;
    } else if (CUSTOM_FIELD_TYPE_MULTI_PICK_LIST.equals(this.getType())) {
      return UiType.MULTI_PICK_LIST;
    } else if (CUSTOM_FIELD_TYPE_IMAGE.equals(this.getType())) {
      return UiType.IMAGE;
    } else if (CUSTOM_FIELD_TYPE_NUMBER.equals(this.getType())) {
      return UiType.NUMBER;
    } else if (CUSTOM_FIELD_TYPE_CURRENCY.equals(this.getType())) {
      return UiType.CURRENCY;
    } else if (CUSTOM_FIELD_TYPE_DATE_TIME.equals(this.getType())) {
      return UiType.DATE_TIME;
    } else if (CUSTOM_FIELD_TYPE_CHECKBOX.equals(this.getType())) {
      return UiType.CHECKBOX;
    } else if (CUSTOM_FIELD_TYPE_HEADER.equals(this.getType())) {
      return UiType.HEADER;
    } else if (CUSTOM_FIELD_TYPE_SIGNATURE.equals(this.getType())) {
      return UiType.SIGNATURE;
    }
    return UiType.UNKNOWN;
  }

  @Override
  public Long getAttachmentId() {
    return this.attachment_id;
  }

  @Override
  public Long getAttachmentIdLocal() {
    // Before sync only the local id may exist; once it is null the server id is used.
    return this.attachment_id_local != null ? this.attachment_id_local : this.attachment_id;
  }

  @Override
  public String getAttachmentIdentifier() {
    return String.valueOf(this.attachment_id);
  }

  @Override
  public int getOrder() {
    return this.order;
  }

  @Override
  public boolean hasMultipleValues() {
    return this.has_multiple_values;
  }

  /**
   * An explicit section_id wins; otherwise the digits after "_section_" in custom_field_id are
   * used, so "cf_section_12" gives "12" and "x_section_" gives "".
   */
  public String absoluteSectionId() {
    if (this.section_id != null) return this.section_id;
    else if (this.custom_field_id == null) return null;
    // otherwise the section id is embedded in the custom field id
    Matcher m = Pattern.compile("_section_([0-9]*)").matcher(this.custom_field_id);
    if (m.find()) return m.group(1);
    return null; // catch-all not valid
  }

  /**
   * Produces HTML: image fields embed their thumbnail as an inline base64 PNG data URI, or "" when
   * there is no thumbnail or it cannot be read; other types use getDisplayValue.
   */
  public String getPrintableValue(Context ctx) {
    CustomFieldFileManager manager = new CustomFieldFileManager();
    if (CUSTOM_FIELD_TYPE_IMAGE.equals(this.getType())) {
      File thumbnail = manager.getThumbnailIfExists(this);
      if (thumbnail != null) {
        try {
          byte[] data = FileUtils.readFileToByteArray(thumbnail);
          return "<br/><img src='data:image/png;base64," + Base64.encodeToString(data,
            android.util.Base64.NO_WRAP) + "'>";
        } catch (IOException e) {
          return "";
        }

      } else {
        return "";
      }
    } else {
      return this.getDisplayValue(ctx);
    }
  }

  /**
   * Case-insensitive substring match on label or raw value; term must not be null.
   */
  public boolean matchesSearchTerm(final String term) {
    String lterm = term.toLowerCase();
    return (this.label != null && this.label.toLowerCase().contains(lterm)) ||
    (this.value != null && this.value.toLowerCase().contains(lterm));
  }

  /**
   * Exact match on the MIME type, so case or parameters after it make this false.
   */
  public boolean isPDFType() {
    return this.attachment_type != null && this.attachment_type.equals("application/pdf");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The order here is the wire format read by the Parcel constructor; add or move a field in both
   * places together.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Parcels.writeLong(id, dest);
    Parcels.writeString(type, dest);
    Parcels.writeString(label, dest);
    Parcels.writeString(value, dest);
    Parcels.writeStringList(multiple_values, dest);
    Parcels.writeBoolean(has_multiple_values, dest);
    Parcels.writeString(pick_list_id, dest);
    Parcels.writeInteger(order, dest);
    Parcels.writeString(section_id, dest);
    Parcels.writeLong(attachment_id, dest);
    Parcels.writeStringList(pick_list_items, dest);
  }

}
