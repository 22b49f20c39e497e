/*
 * Holds a pricebook stored in the pricebooks table under its server-supplied id. is_delta and
 * items have no database column and are only read from JSON.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.PricebookDaoImpl;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

@DatabaseTable(daoClass = PricebookDaoImpl.class, tableName = "pricebooks")
public class Pricebook {

    /**
     * Captures the generic type List<Pricebook> through an anonymous TypeToken subclass, since the
     * type argument is erased at runtime and Gson needs it to parse a list.
     */
    public static Type pricebookHeaders = new TypeToken<List<Pricebook>>() {}.getType();

    /**
     * The key is taken from the server's id, not generated locally.
     */
    @Expose
    @DatabaseField(id = true)
    public Long id;

    @Expose
    @DatabaseField
    public String name;

    @Expose
    @DatabaseField
    public String description;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updated_at;

    @Expose
    public boolean is_delta;

    @Expose
    public List<PricebookItem> items;
}
