package com.drabelia.android.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Set;

/**
 * Common interface for custom fields as they are treated in the UI.
 */
public interface CustomFieldBase {
  /**
   * These are the strings stored in the type column. CustomField compares them with equals, so
   * they must match exactly, including case.
   */
  public final static String CUSTOM_FIELD_TYPE_DATE_TIME = "datetime";

  public final static String CUSTOM_FIELD_TYPE_FREE_TEXT = "free_text";

  public final static String CUSTOM_FIELD_TYPE_TEXT = "text";
  public final static String CUSTOM_FIELD_TYPE_PICK_LIST = "pick_list";
  public final static String CUSTOM_FIELD_TYPE_IMAGE = "image";
  public final static String CUSTOM_FIELD_TYPE_READ_ONLY = "read_only";
  public final static String CUSTOM_FIELD_TYPE_NUMBER = "number";
  public final static String CUSTOM_FIELD_TYPE_CHECKBOX = "checkbox";
  /**
   * This is the same string as CustomField.SECTION_HEAD_TYPE. isSectionHeader uses that constant
   * and getUiType uses this one, so the two must stay equal.
   */
  public final static String CUSTOM_FIELD_TYPE_HEADER = "section_header";
  public final static String CUSTOM_FIELD_TYPE_PDF = "PDF";
  public final static String CUSTOM_FIELD_TYPE_URL = "link";
  public final static String CUSTOM_FIELD_TYPE_CURRENCY = "currency";
  public final static String CUSTOM_FIELD_TYPE_MULTI_PICK_LIST = "multi_pick_list";
  public final static String CUSTOM_FIELD_TYPE_SIGNATURE = "signature";

  /**
   * The UI treatment of a field. CustomField picks one of these in getUiType.
   */
  public enum UiType {
    TEXT,
    DATE_TIME, NUMBER,
    IMAGE,
    IMAGE_RO, /* Image read only */
    IMAGE_PDF, /* Image containing a PDF */
    PICK_LIST,
    UNKNOWN,
    READ_ONLY,
    HIDDEN,
    URL,
    CURRENCY,
    CHECKBOX_RO,
    CHECKBOX,
    MULTI_PICK_LIST,
    HEADER,
    HEADER_CREATE_JOB,
    SIGNATURE_READ_ONLY, MULTI_PICK_LIST_READ_ONLY,
    SIGNATURE
  }

  public String getType();
  public boolean isHidden();
  public String getCustomFieldId();
  public String getLabel();
  public boolean isRequired();
  public boolean isHazardField();
  public boolean isReadOnly();

  /**
   * Gets a unique ID for this field: the stored UUID if there is one, otherwise a derived one.
   *
   * @return The unique ID that can be used to find the custom field
   */
  public String getUuid();

  /**
   *
   * @return The attachment ID
   */
  public Long getAttachmentId();

  /**
   * Gets a local version of the attachment ID which can be used to fetch files before the
   * data has been synced with the server.
   *
   * @return the local attachment ID if there is one, otherwise the attachment ID
   */
  public Long getAttachmentIdLocal();

  public String getAttachmentIdentifier();
  public String getDisplayValue(Context ctx);

  public String getValue();

  public ArrayList<String> getMultipleValues();

  public boolean hasMultipleValues();

  public String getPickListId();

  public ArrayList<String> getPickListItems();

  public UiType getUiType(Set<String> customFieldPickLists);

  /**
   * @return The order of the field
   */
  public int getOrder();
}
