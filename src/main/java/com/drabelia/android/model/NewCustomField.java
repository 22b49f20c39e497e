/*
 * Holds one custom field belonging to a job, stored in "new_custom_fields" with a non-null foreign
 * key to its NewJob. Instances come from a template CustomField (fromCustomField) or are copied
 * from another NewCustomField (fromNewCustomField), which also duplicates any pending attachment
 * folder on disk. Both factories turn free_text, pick_list and multi_pick_list into "text". They
 * also fold the source's read-only, hidden and required flags into one worker_permissions string,
 * which isHidden, isRequired and isReadOnly read back. getUiType then tells pick lists apart from
 * plain text by whether pick_list_items is present. writeToParcel and the Parcel constructor
 * handle the same sixteen fields in the same order, so they must change together.
 */
package com.drabelia.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.NewCustomFieldDaoImpl;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.Parcels;
import com.drabelia.android.util.TimeFunctions;
import com.drabelia.android.util.UUIDs;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

@DatabaseTable(tableName = "new_custom_fields", daoClass = NewCustomFieldDaoImpl.class)
public class NewCustomField implements CustomFieldBase, Parcelable {

    public static final String FIELD_TYPE_TEXT = "text";
    public static final String WORKER_PERMISSION_HIDDEN = "hidden";
    public static final String WORKER_PERMISSION_OPTIONAL = "optional";
    public static final String WORKER_PERMISSION_REQUIRED = "required";
    public static final String WORKER_PERMISSION_READ_ONLY = "read_only";
    public static final String COLUMN_UUID = "uuid";

    /**
     * Filled lazily by getUuid when it is null.
     */
    @DatabaseField
    public String uuid;

    /**
     * Assigned by the database on insert, so it stays null until the row is saved.
     */
    @DatabaseField(generatedId=true)
    public Long id;

    /**
     * Holds the id of the template CustomField. fromNewCustomField copies it unchanged, so copies
     * still point to the original template.
     */
    @DatabaseField
    public Long created_from_field;

    @SuppressWarnings("unused")
    @Expose
    @DatabaseField
    private String field_type;

    /**
     * Each factory sets a fresh random value, and getCustomFieldId returns it. It is separate from
     * custom_field_id.
     */
    @SuppressWarnings("unused")
    @DatabaseField
    private String local_custom_field_id;

    @Expose
    @DatabaseField
    public String label;

    /**
     * Names a subdirectory of the CustomFieldFileManager upload directory, as used by
     * fromNewCustomField when it copies files.
     */
    @DatabaseField
    public String pending_attachment_upload;

    @Expose
    @DatabaseField
    public String worker_permissions;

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
    @DatabaseField(canBeNull = true)
    public String pick_list_id;

    @Expose
    @DatabaseField
    public int order;

    @Expose
    @DatabaseField
    public String section_id;

    @Expose
    @DatabaseField
    public String custom_field_id;

    @Expose
    @DatabaseField
    public Long attachment_id;

    /**
     * ORMLite stores only the job's id column here.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    public NewJob job;

    @DatabaseField
    private boolean template_image_was_replaced;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> pick_list_items;

    @Override
    public boolean isHazardField() {
        return false;
    }

    /**
     * Derives a name-based UUID from the label's bytes in the platform default charset and caches
     * it in the field. Two fields with the same label get the same uuid. When uuid is unset, label
     * must be non-null.
     */
    @Override
    public String getUuid() {
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(label.getBytes()).toString();
        }
        return uuid;
    }

    /**
     * Copies the template's values. multiple_values is copied into a new list, while
     * pick_list_items is assigned by reference. attachment_id is copied but no pending upload
     * folder is set, and the image-replaced flag starts false.
     */
    public static NewCustomField fromCustomField(CustomField customField, NewJob job) {
        NewCustomField result = new NewCustomField();
        result.label = customField.label;
        result.order = customField.order;
        result.created_from_field = customField.id;
        result.pick_list_id = customField.pick_list_id;
        result.pick_list_items = customField.pick_list_items;
        result.field_type = customField.getType();
        // Each of free_text, pick_list and multi_pick_list becomes "text"; any other type is kept
        // as it is.
        if ("free_text".equals(result.field_type)) {
            result.field_type = FIELD_TYPE_TEXT;
        }
        if ("pick_list".equals(result.field_type)) {
            result.field_type = FIELD_TYPE_TEXT;
        }
        if ("multi_pick_list".equals(result.field_type)) {
            result.field_type = FIELD_TYPE_TEXT;
        }
        result.value = customField.value;
        result.attachment_id = customField.getAttachmentId();
        result.setTemplateImageWasReplaced(false);
        result.local_custom_field_id = UUIDs.random().toString();
        if (customField.multiple_values != null) {
            result.multiple_values = new ArrayList<>(customField.multiple_values);
        }
        result.has_multiple_values = customField.has_multiple_values;
        // Uses the template's resolved section, so a section number encoded in custom_field_id is
        // kept even when the template has no explicit section_id.
        result.section_id = customField.absoluteSectionId();
        result.custom_field_id = customField.custom_field_id;
        result.job = job;
        // Read-only wins over hidden, and hidden wins over required; with none of these the field
        // is optional. For example, a source that is both hidden and required becomes "hidden".
        result.worker_permissions = WORKER_PERMISSION_OPTIONAL;
        if (customField.isReadOnly()) {
            result.worker_permissions = WORKER_PERMISSION_READ_ONLY;
        } else if (customField.isHidden()) {
            result.worker_permissions = WORKER_PERMISSION_HIDDEN;
        } else if (customField.isRequired()) {
            result.worker_permissions = WORKER_PERMISSION_REQUIRED;
        }
        return result;
    }

    @Override
    public String getType() {
        return field_type;
    }

    @Override
    public boolean isHidden() {
        return WORKER_PERMISSION_HIDDEN.equals(worker_permissions);
    }

    @Override
    public String getCustomFieldId() {
        return local_custom_field_id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isRequired() {
        return WORKER_PERMISSION_REQUIRED.equals(worker_permissions);
    }

    @Override
    public boolean isReadOnly() {
        return WORKER_PERMISSION_READ_ONLY.equals(worker_permissions);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public ArrayList<String> getMultipleValues() {
        return multiple_values;
    }

    @Override
    public String getPickListId() {
        return pick_list_id;
    }

    @Override
    public ArrayList<String> getPickListItems() {
        return this.pick_list_items;
    }

    /**
     * An explicit section_id wins. Otherwise the digits after "_section_" in custom_field_id are
     * returned, so "cf_section_12" gives "12". Because the pattern allows zero digits,
     * "cf_section_" gives "" rather than null.
     */
    public String absoluteSectionId() {
        if (section_id != null) {
            return section_id;
        }
        if (custom_field_id == null) {
            return null;
        }
        Pattern pattern = Pattern.compile("_section_([0-9]*)");
        Matcher matcher = pattern.matcher(custom_field_id);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * A hidden field is HIDDEN only when userFeatures lacks "jobs". Because of short-circuiting,
     * userFeatures is only read for hidden fields. The free_text and multi_pick_list branches
     * serve type values that the factories did not rewrite. An unmatched type gives UNKNOWN.
     */
    @Override
    public CustomFieldBase.UiType getUiType(Set<String> userFeatures) {
        if (isHidden() && !userFeatures.contains("jobs")) {
            return CustomFieldBase.UiType.HIDDEN;
        }
        if ("free_text".equals(getType())) {
            return CustomFieldBase.UiType.TEXT;
        }
        if ("multi_pick_list".equals(getType())) {
            return CustomFieldBase.UiType.MULTI_PICK_LIST;
        }
        if ("number".equals(getType())) {
            return CustomFieldBase.UiType.NUMBER;
        }
        if ("text".equals(getType())) {
            // For example, a text field with items [A, B] and has_multiple_values false gives
            // PICK_LIST, and with has_multiple_values true gives MULTI_PICK_LIST.
            if (pick_list_items == null || pick_list_items.isEmpty()) {
                return CustomFieldBase.UiType.TEXT;
            } else {
                if (has_multiple_values) {
                    return CustomFieldBase.UiType.MULTI_PICK_LIST;
                } else {
                    return CustomFieldBase.UiType.PICK_LIST;
                }
            }
        }
        if ("image".equals(getType())) {
            return CustomFieldBase.UiType.IMAGE;
        }
        if ("datetime".equals(getType())) {
            return CustomFieldBase.UiType.DATE_TIME;
        }
        if ("checkbox".equals(getType())) {
            return CustomFieldBase.UiType.CHECKBOX;
        }
        if ("link".equals(getType())) {
            return CustomFieldBase.UiType.READ_ONLY;
        }
        if ("currency".equals(getType())) {
            return CustomFieldBase.UiType.CURRENCY;
        }
        if ("section_header".equals(getType())) {
            return CustomFieldBase.UiType.HEADER_CREATE_JOB;
        }
        if ("signature".equals(getType())) {
            return CustomFieldBase.UiType.SIGNATURE;
        }
        return CustomFieldBase.UiType.UNKNOWN;
    }

    @Override
    public Long getAttachmentId() {
        return attachment_id;
    }

    /**
     * Generates a random identifier on the first call and keeps it, so later calls return the same
     * folder name. It is stored in the database only once the field is saved.
     */
    @Override
    public String getAttachmentIdentifier() {
        if (pending_attachment_upload == null) {
            pending_attachment_upload = UUID.randomUUID().toString();
        }
        return pending_attachment_upload;
    }

    /**
     * Returns the same attachment_id as getAttachmentId.
     */
    @Override
    public Long getAttachmentIdLocal() {
        return attachment_id;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public boolean hasMultipleValues() {
        return has_multiple_values;
    }

    public void setTemplateImageWasReplaced(boolean val) {
        template_image_was_replaced = val;
    }

    public boolean isTemplateImageWasReplaced() {
        return template_image_was_replaced;
    }

    /**
     * A datetime value is parsed with TimeFunctions.parseDate and formatted with the device's
     * medium date format and time format, joined by ", ". An empty value or a parse failure gives
     * "". Any other type returns the raw value, which may be null.
     */
    @Override
    public String getDisplayValue(Context context) {
        String result;
        if ("datetime".equals(getType())) {
            if (value != null && !"".equals(value)) {
                try {
                    Date parsedTime = TimeFunctions.parseDate(value);
                    result = DateFormat.getMediumDateFormat(context).format(parsedTime)
                            + ", "
                            + DateFormat.getTimeFormat(context).format(parsedTime);
                } catch (ParseException e) {
                    result = "";
                }
            } else {
                result = "";
            }
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Updates the value and returns true if value actually has changed
     *
     * @return if the value changed
     */
    public boolean updateValue(String value) {
        // Null is stored as "". So calling this with null on a field whose value is null stores ""
        // and returns true, because "" does not equal null.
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
     * Copies another job field, keeping section_id as stored and carrying over the image-replaced
     * flag. It gives the copy its own local id and its own attachment folder.
     */
    public static NewCustomField fromNewCustomField(NewCustomField customField, NewJob job) {
        NewCustomField result = new NewCustomField();
        result.label = customField.label;
        result.order = customField.order;
        result.created_from_field = customField.created_from_field;
        result.section_id = customField.section_id;
        result.pick_list_id = customField.pick_list_id;
        result.pick_list_items = customField.pick_list_items;
        result.field_type = customField.getType();
        if ("free_text".equals(result.field_type)) {
            result.field_type = NewCustomField.FIELD_TYPE_TEXT;
        }
        if ("pick_list".equals(result.field_type)) {
            result.field_type = NewCustomField.FIELD_TYPE_TEXT;
        }
        if ("multi_pick_list".equals(result.field_type)) {
            result.field_type = NewCustomField.FIELD_TYPE_TEXT;
        }
        result.value = customField.value;
        if (customField.multiple_values != null) {
            result.multiple_values = new ArrayList<>();
            result.multiple_values.addAll(customField.multiple_values);
        }
        result.has_multiple_values = customField.has_multiple_values;
        result.attachment_id = customField.getAttachmentId();
        // Uses the accessor that does not create an identifier, so a source with no pending upload
        // stays without one and no folder is copied.
        result.pending_attachment_upload = customField.getExistingAttachmentIdentifier();
        result.setTemplateImageWasReplaced(customField.isTemplateImageWasReplaced());
        if (result.pending_attachment_upload != null) {
            String newIdentifier = UUID.randomUUID().toString();
            CustomFieldFileManager fileManager = new CustomFieldFileManager();
            File uploadDirectory = fileManager.getUploadDirectory();
            try {
                // Copies the source folder's files to a folder with a new random name, so the two
                // fields never share files. A failed copy is only printed, and the new identifier
                // is still assigned.
                FileUtils.copyDirectory(new File(uploadDirectory, result.pending_attachment_upload), new File(uploadDirectory, newIdentifier));
            } catch (IOException e) {
                e.printStackTrace();
            }
            result.pending_attachment_upload = newIdentifier;
        }
        result.job = job;
        result.local_custom_field_id = UUIDs.random().toString();
        result.worker_permissions = NewCustomField.WORKER_PERMISSION_OPTIONAL;
        if (customField.isReadOnly()) {
            result.worker_permissions = NewCustomField.WORKER_PERMISSION_READ_ONLY;
        } else if (customField.isHidden()) {
            result.worker_permissions = NewCustomField.WORKER_PERMISSION_HIDDEN;
        } else if (customField.isRequired()) {
            result.worker_permissions = NewCustomField.WORKER_PERMISSION_REQUIRED;
        }
        return result;
    }

    private String getExistingAttachmentIdentifier() {
        return pending_attachment_upload;
    }

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public NewCustomField() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. uuid, job and custom_field_id
     * are not in the parcel, so they come back null.
     */
    private NewCustomField(Parcel in) {
        this.id = Parcels.readLong(in);
        this.created_from_field = Parcels.readLong(in);
        this.field_type = Parcels.readString(in);
        this.local_custom_field_id = Parcels.readString(in);
        this.label = Parcels.readString(in);
        this.pending_attachment_upload = Parcels.readString(in);
        this.worker_permissions = Parcels.readString(in);
        this.value = Parcels.readString(in);
        this.section_id = Parcels.readString(in);
        this.multiple_values = (ArrayList<String>) Parcels.readStringList(in);
        this.has_multiple_values = Parcels.readBoolean(in);
        this.pick_list_id = Parcels.readString(in);
        this.order = Parcels.readInteger(in);
        this.attachment_id = Parcels.readLong(in);
        this.template_image_was_replaced = Parcels.readBoolean(in);
        this.pick_list_items = (ArrayList<String>) Parcels.readStringList(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Parcels.writeLong(id, dest);
        Parcels.writeLong(created_from_field, dest);
        Parcels.writeString(field_type, dest);
        Parcels.writeString(local_custom_field_id, dest);
        Parcels.writeString(label, dest);
        Parcels.writeString(pending_attachment_upload, dest);
        Parcels.writeString(worker_permissions, dest);
        Parcels.writeString(value, dest);
        Parcels.writeString(section_id, dest);
        Parcels.writeStringList(multiple_values, dest);
        Parcels.writeBoolean(has_multiple_values, dest);
        Parcels.writeString(pick_list_id, dest);
        Parcels.writeInteger(order, dest);
        Parcels.writeLong(attachment_id, dest);
        Parcels.writeBoolean(template_image_was_replaced, dest);
        Parcels.writeStringList(pick_list_items, dest);
    }

    /**
     * The Android Parcelable mechanism uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<NewCustomField> CREATOR
            = new Creator<NewCustomField>() {
        @Override
        public NewCustomField createFromParcel(Parcel in) {
            return new NewCustomField(in);
        }

        @Override
        public NewCustomField[] newArray(int size) {
            return new NewCustomField[size];
        }
    };
}
