package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.EquipmentDaoImpl;

/**
 * An item of equipment listed on a job. It arrives inside the job JSON and is stored by JobWriter.
 */
@DatabaseTable(tableName = "equipments", daoClass = EquipmentDaoImpl.class)
public class Equipment {

    /**
     * The server id is the local primary key, so createOrUpdate replaces the stored item.
     */
    @Expose
    @DatabaseField(id = true)
    public Long id;

    /**
     * Set by JobWriter before saving; it fills Job.equipments when the job is read.
     */
    @DatabaseField(foreign = true)
    public Job job;

    @Expose
    @DatabaseField
    public String name;

    @Expose
    @DatabaseField
    public String notes;

    @Expose
    @SerializedName("third_party_id")
    @DatabaseField
    public String thirdPartyId;

    public Equipment() {
    }
}
