/*
 * Holds one job's proof of delivery as a row of the proof_of_deliveries table through ORMLite: a
 * signature kept as JSON text, a photo file name, and who signed and when. Only signed_at and
 * signed_by carry @Expose, so a Gson instance that drops unexposed fields writes just the signer
 * and the time. ProofOfDeliveryUpdate copies these values to queue them for upload.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.ProofOfDeliveryDaoImpl;

import java.sql.Date;

@DatabaseTable(tableName = "proof_of_deliveries", daoClass = ProofOfDeliveryDaoImpl.class)
public class ProofOfDelivery {

    /**
     * These match the column names ORMLite takes from the signed_by, signed_at and photo_filename
     * fields, so queries can use them.
     */
    public static final String FIELD_NAME = "signed_by";
    public static final String FIELD_TIME = "signed_at";
    public static final String FIELD_PHOTO_FILENAME = "photo_filename";
    
    @DatabaseField(generatedId = true)
    private int id;
    
    @DatabaseField
    private long job_id;
    
    @DatabaseField
    private String signature_json;
    
    @DatabaseField
    private String photo_filename;
    
    @Expose
    @DatabaseField
    private long signed_at;
    
    @Expose
    @DatabaseField
    private String signed_by;
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public long getJobId() {
        return job_id;
    }
    
    public void setJobId(long jobId) {
        job_id = jobId;
    }
    
    public String getSignatureJson() {
        return signature_json;
    }
    
    public void setSignatureJson(String signatureJson) {
        signature_json = signatureJson;
    }
    
    public String getPhotoFilename() {
        return photo_filename;
    }
    
    public void setPhotoFilename(String photoFilename) {
        photo_filename = photoFilename;
    }
    
    public long getTime() {
        return signed_at;
    }
    
    public void setTime(long time) {
        signed_at = time;
    }
    
    public void setTime(Date date) {
        // Stores the date's millisecond value; a null date throws NullPointerException.
        signed_at = date.getTime();
    }
    
    public String getName() {
        return signed_by;
    }
    
    public void setName(String name) {
        signed_by = name;
    }
    
    /**
     * True when there is neither a signature nor a photo, so a name or time on its own still
     * counts as empty.
     */
    public boolean empty() {
        return signature_json == null && photo_filename == null;
    }
}
