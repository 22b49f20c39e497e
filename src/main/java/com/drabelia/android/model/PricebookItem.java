/*
 * Holds one priced item of a pricebook, stored in the pricebook_items table under its server id
 * and linked to its pricebook by pricebook_id.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.PricebookItemDaoImpl;

import java.util.Date;

@DatabaseTable(daoClass = PricebookItemDaoImpl.class, tableName = "pricebook_items")
public class PricebookItem {

    /**
     * Equals the pricebook_id field's name, which ORMLite uses as its column name.
     */
    public static final String COLUMN_PRICEBOOK_ID = "pricebook_id";

    /**
     * The JSON key "id" maps to this field, which is also the table's key.
     */
    @Expose
    @SerializedName("id")
    @DatabaseField(id = true)
    public long _id;

    @Expose
    @DatabaseField
    public String description;

    @Expose
    @DatabaseField
    public String code;

    @Expose
    @DatabaseField
    public double price;

    @Expose
    @DatabaseField
    public Long pricebook_id;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updated_at;

    /**
     * Has no database column, so it comes only from JSON and is lost once the item is stored.
     */
    @Expose
    public Date deleted_at;
}
