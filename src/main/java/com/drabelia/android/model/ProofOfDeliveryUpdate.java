/*
 * Snapshots a ProofOfDelivery into its own pod_updates row, so later edits to the original do not
 * change what is queued. The update time is read through the inherited getUpdateTime, and empty()
 * decides whether the snapshot holds anything to send.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.dao.ProofOfDeliveryUpdateDaoImpl;

/**
 * A planned proof-of-delivery update that needs to be sent to the v-work server to update the server-side 
 * POD state.
 *
 */
@DatabaseTable(tableName = "pod_updates", daoClass = ProofOfDeliveryUpdateDaoImpl.class)
public class ProofOfDeliveryUpdate extends AbstractUpdate {
    
    @DatabaseField
    public long job_id;
    
    @DatabaseField
    public String signature_json;
    
    @DatabaseField
    public String photo_filename;
    
    @Expose
    @DatabaseField
    public long signed_at;
    
    @Expose
    @DatabaseField
    public String signed_by;

    public ProofOfDeliveryUpdate(ProofOfDelivery pod) {
    	super();
    	
    	job_id = pod.getJobId();
    	signature_json = pod.getSignatureJson();
    	photo_filename = pod.getPhotoFilename();
    	signed_at = pod.getTime();
    	// A missing name is stored as an empty string, and empty() treats an empty name and a null
    	// name alike, so the result is the same either way.
    	signed_by = pod.getName() == null ? "" : pod.getName();
    }
    
    // Needed by ORMLite's DAO
    public ProofOfDeliveryUpdate() {
    }
    
    @Override
    public String toString() {
    	return String.format("%s [%s]: job_id=%d", 
    			getClass().getSimpleName(),
    			ISO8601Serializer.iso8601Date(getUpdateTime()),
    			job_id);
    }
    
    public boolean empty() {
        // Unlike ProofOfDelivery.empty, a signer name counts here: a name with no signature or
        // photo returns false.
        return signature_json == null && photo_filename == null && (signed_by == null || "".equals(signed_by));
    }
}
