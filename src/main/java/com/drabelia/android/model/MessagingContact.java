/*
 * Caches messaging contacts in messaging_contacts, keyed by the server-supplied id rather than a
 * generated one, with flags for worker and dispatcher roles.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.MessagingContactDaoImpl;

@DatabaseTable(daoClass = MessagingContactDaoImpl.class, tableName = "messaging_contacts")
public class MessagingContact {

    /**
     * The column names equal the field names because no columnName is given, so queries can use
     * these constants.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DISPATCHER = "dispatcher";

    @Expose
    @DatabaseField(id = true)
    public Long id;

    @Expose @DatabaseField
    public String name;

    @Expose @DatabaseField
    public boolean worker;

    @Expose @DatabaseField
    public boolean dispatcher;
}
