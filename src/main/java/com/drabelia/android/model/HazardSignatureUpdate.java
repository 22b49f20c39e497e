/*
 * Holds a queued server change for a job's signature, stored in hazard_signature_updates. build()
 * makes an add-or-edit request from a signature, and deleteFor() makes a removal request flagged
 * with "_destroy". getUpdateBody() nests the update inside a job-level map so that it is sent as
 * part of the job's declaration signatures.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.HazardSignatureUpdateDaoImpl;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.util.UUIDs;

import java.util.Map;

@DatabaseTable(daoClass = HazardSignatureUpdateDaoImpl.class, tableName  = "hazard_signature_updates")
public class HazardSignatureUpdate extends AbstractUpdate {
    /**
     * Boxed server id copied from the primitive HazardSignature.id, so an unsaved signature gives
     * 0, not null.
     */
    @DatabaseField
    @Expose
    @SerializedName("id")
    public Long _id;

    @DatabaseField
    @Expose
    @SerializedName("_destroy")
    public Boolean destroy;

    @DatabaseField
    @Expose
    public String signature;

    @DatabaseField
    @Expose
    public String signed_by_name;

    /**
     * build() gives each update its own random uuid, while deleteFor() reuses the signature's
     * uuid.
     */
    @DatabaseField(canBeNull = false)
    @Expose
    public String uuid;

    /**
     * Local only, not sent; it records which job the update belongs to.
     */
    @DatabaseField
    public Long jobId;

    /**
     * Dereferences sig.job, so the signature needs its job set before this is called.
     */
    public static HazardSignatureUpdate build(HazardSignature sig) {
        HazardSignatureUpdate update = new HazardSignatureUpdate();
        update.uuid = UUIDs.random().toString();
        update._id = sig.id;
        update.signature = sig.value;
        update.signed_by_name = sig.signed_by_name;
        update.jobId = sig.job._id;
        return update;
    }

	/**
	 * Returns null for a signature with no uuid, so callers must handle a null result.
	 */
	public static HazardSignatureUpdate deleteFor(HazardSignature localSignature) {
		if (localSignature.uuid == null) {
			return null;
		}

		HazardSignatureUpdate delete = new HazardSignatureUpdate();
		delete.destroy = true;
		delete.uuid = localSignature.uuid;
        delete.jobId = localSignature.job._id;
		delete._id = localSignature.id;
		return delete;
	}

	@Override
	public String toString() {
		return null;
	}

	/**
	 * Returns a raw Map that nests this update under "declaration_signatures_attributes" and then
	 * under "job" through JsonWrapper.
	 */
	public Map getUpdateBody() {
		return JsonWrapper.wrap("job", JsonWrapper.wrapInList("declaration_signatures_attributes", this));
	}
}
