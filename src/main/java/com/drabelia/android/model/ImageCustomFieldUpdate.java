/*
 * Records a pending image upload for a custom field, held in the cf_image_updates table, pointing
 * at a local file by path along with its MIME type and the field's label. Each constructor ties
 * the update either to a job, to a hazard by uuid, or to both from raw values. shouldSend reports
 * whether the file is still there to upload, and cleanup deletes that file.
 */
package com.drabelia.android.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.dao.ImageCustomFieldUpdateDaoImpl;

import java.io.File;

import org.apache.commons.io.FileUtils;

@DatabaseTable(daoClass = ImageCustomFieldUpdateDaoImpl.class, tableName = "cf_image_updates")
public class ImageCustomFieldUpdate extends AbstractUpdate {

    @DatabaseField public Long job_id;
    @DatabaseField public Long cf_id;
    @DatabaseField public String hazard_uuid;
    @DatabaseField public String file_name;
    @DatabaseField public String mime_type;
    @DatabaseField public String label;


    public ImageCustomFieldUpdate() {
    }

    @Override
    public String toString() {
        // A null job_id or cf_id is printed as "null" by the %d conversion rather than throwing.
        return String.format("%s [%s]: job_id=%d, cf_id=%d", getClass().getSimpleName(),
                ISO8601Serializer.iso8601Date(getUpdateTime()), job_id, cf_id);
    }




    /**
     * Job-bound form: hazard_uuid stays null, and cf.job must be non-null or this throws.
     */
    public ImageCustomFieldUpdate(CustomField cf, String fileName, String mimeType){
        this.job_id = cf.job._id;
        this.cf_id = cf.id;
        this.file_name = fileName;
        this.mime_type = mimeType;
        this.label = cf.label;
    }

    /**
     * Hazard-bound form: job_id stays null and cf.job is not read.
     */
    public ImageCustomFieldUpdate(Hazard hazard, CustomField cf, String fileName, String mimeType){
        this.hazard_uuid = hazard.uuid;
        this.cf_id = cf.id;
        this.file_name = fileName;
        this.mime_type = mimeType;
        this.label = cf.label;
    }

    public ImageCustomFieldUpdate(   long cf_id, long job_id,String hazard_uuid, String fileName, String mimeType, String label){
        this.job_id = job_id;
        this.cf_id = cf_id;
        this.hazard_uuid = hazard_uuid;
        this.file_name = fileName;
        this.mime_type = mimeType;
        this.label = label;
    }

    /**
     * Deletes the local file at file_name and ignores any failure; when file_name is null nothing
     * happens.
     */
    public void cleanup(Context context){
        if (file_name != null) {
            FileUtils.deleteQuietly(new File(file_name));
        }
    }

    /*
        To check whether an update is valid to be sent to the server:
        true when there is no file, or when the file still exists.
    */
    public boolean shouldSend(){
        return (file_name == null || new File(file_name).exists());
    }
}
