/*
 * Defines a signature captured for a job, stored in hazard_signatures with uuid as the primary key
 * and passed between components as a Parcelable. value holds the signature as a JSON string.
 * create() makes an optional signature with a fresh uuid. incomplete() treats the signature as
 * unfinished unless it has both a signer name and non-empty "pointLists" data in that JSON.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.dao.HazardSignatureDaoImpl;
import com.drabelia.android.util.UUIDs;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(daoClass = HazardSignatureDaoImpl.class, tableName = "hazard_signatures")
public class HazardSignature implements Parcelable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UUID = "uuid";
    /**
     * Values used in permission; create() starts new signatures as OPTIONAL.
     */
    public static final String REQUIRED = "required";
    public static final String OPTIONAL = "optional";
    public static final String SIGNATURE = "value";
    public static final String SIGNED_BY_NAME = "signed_by_name";

    /**
     * Primitive server id, so it is 0 rather than null when unset; HazardSignatureUpdate copies it
     * as is.
     */
    @DatabaseField
    @Expose
    public long id;

    @DatabaseField(columnName = COLUMN_UUID, id = true)
    @Expose
    public String uuid;

    /**
     * Owning job; HazardSignatureUpdate.build and deleteFor read job._id, so the job must be set
     * first.
     */
    @DatabaseField(foreign = true)
    public Job job;

    @DatabaseField
    @Expose
    public String value; // JSON string

    @DatabaseField
    @Expose
    public String signed_by_name;

    @DatabaseField
    @Expose
    public String permission;

    public HazardSignature() {
    }

    public static HazardSignature create() {
        HazardSignature signature = new HazardSignature();
        signature.uuid = UUIDs.random().toString();
        signature.permission = OPTIONAL;
        return signature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.signed_by_name);
        dest.writeString(this.value);
        dest.writeString(this.permission);
    }

    /**
     * Reads the values in the order writeToParcel writes them; job is not in the parcel and stays
     * null.
     */
    protected HazardSignature(Parcel in) {
        this.id = in.readLong();
        this.uuid = in.readString();
        this.signed_by_name = in.readString();
        this.value = in.readString();
        this.permission = in.readString();
    }

    public static final Creator<HazardSignature> CREATOR = new Creator<HazardSignature>() {
        public HazardSignature createFromParcel(Parcel source) {
            return new HazardSignature(source);
        }

        public HazardSignature[] newArray(int size) {
            return new HazardSignature[size];
        }
    };

    /**
     * Returns true when value is null, the signer name is null or empty, or "pointLists" is
     * missing or empty. Invalid JSON or a missing key raises JSONException, which is logged and
     * leaves pointLists as "", so the signature counts as incomplete.
     */
    public boolean incomplete() {
        if (value == null) return true;

        String pointLists = "";

        try {
            JSONObject jsonData = new JSONObject(value);
            pointLists = jsonData.getString("pointLists");
        } catch (JSONException e) {
            ConditionalLog.i(TAG, "Can't parse signature JSON");
        }

        return (signed_by_name == null || signed_by_name.isEmpty() || pointLists.isEmpty());
    }

    private static final String TAG = "HazardSignature";
}
