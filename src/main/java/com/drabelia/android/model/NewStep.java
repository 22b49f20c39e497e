/*
 * Holds one step of a drafted job in the new_steps table, linked to its NewJob through a required
 * foreign key. A step is copied from a template Step or from another NewStep. Its location is kept
 * twice: lat, lng and formatted_address as columns, and location_attributes as the object sent in
 * JSON. getLocation builds that object lazily from the columns, and setLocation updates both forms
 * together. The Parcel form leaves out the job and the location object, and NewJob's Parcel
 * constructor restores the job link.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.NewStepDaoImpl;
import com.drabelia.android.util.Parcels;

import java.util.Date;

@DatabaseTable(daoClass = NewStepDaoImpl.class, tableName = "new_steps")
public class NewStep implements Parcelable {

    /**
     * Used both as the database column name and as the JSON key of hazardsConfirmation.
     */
    public static final String COLUMN_HAZARDS_CONFIRMATION = "hazards_confirmation";

    public static final Creator<NewStep> CREATOR = new Creator<NewStep>() {
        public NewStep createFromParcel(Parcel source) {
            return new NewStep(source);
        }

        public NewStep[] newArray(int size) {
            return new NewStep[size];
        }
    };

    /**
     * Copies a template step into a new step belonging to the given job.
     * @param source the template step
     * @param job the job the new step belongs to
     * @return the new step
     */
    public static NewStep fromStep(Step source, NewJob job) {
        // The template step's name becomes the step type and its order becomes sequence_order. The
        // id stays null, so the step is saved as a new row.
        NewStep step = new NewStep();

        step.step_type = source.name;
        step.job = job;
        step.lat = source.latitude;
        step.lng = source.longitude;
        step.formatted_address = source.formatted_address;
        step.sequence_order = source.order;
        step.completed_at = source.completed_at;
        step.hazardsConfirmation = source.hazardsConfirmation;

        return step;
    }

    /**
     * Copies a new step into another new step belonging to the given job.
     * @param source the step to copy
     * @param job the job the copy belongs to
     * @return the copied step
     */
    public static NewStep fromNewStep(NewStep source, NewJob job) {
        // The copy gets a null id and no location_attributes. getLocation rebuilds the object from
        // the copied coordinates when it is next read.
        NewStep step = new NewStep();

        step.step_type = source.step_type;
        step.job = job;
        step.lat = source.lat;
        step.lng = source.lng;
        step.formatted_address = source.formatted_address;
        step.sequence_order = source.sequence_order;
        step.completed_at = source.completed_at;
        step.hazardsConfirmation = source.hazardsConfirmation;

        return step;
    }

    @DatabaseField(generatedId = true)
    public Long id;

    @Expose
    @DatabaseField
    public String step_type;

    /**
     * Stored as the job's id, and must be set before the step is saved.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    public NewJob job;

    /**
     * NewJob's steps collection is ordered by this column.
     */
    @DatabaseField
    public Integer sequence_order;

    @DatabaseField(canBeNull = true)
    private Double lat;

    @DatabaseField(canBeNull = true)
    private Double lng;

    @DatabaseField(canBeNull = true)
    private String formatted_address;

    /**
     * Not a database column, so it is null on a step loaded from the database until getLocation or
     * setLocation fills it.
     */
    @Expose
    private LocationAttributes location_attributes;

    @Expose
    @SerializedName(COLUMN_HAZARDS_CONFIRMATION)
    @DatabaseField(columnName = COLUMN_HAZARDS_CONFIRMATION)
    public boolean hazardsConfirmation;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date completed_at;

    public NewStep() {
    }

    /**
     * Replaces only the object; the lat, lng and address columns keep their old values.
     */
    public void setLocationAttributes(LocationAttributes locationAttributes) {
        this.location_attributes = locationAttributes;
    }

    /**
     * Builds the object once, when both coordinates exist, and returns the cached object on later
     * calls. With either coordinate null and nothing cached, it returns null.
     */
    public LocationAttributes getLocation() {
        if (location_attributes == null && lat != null && lng != null) {
            location_attributes = new LocationAttributes(lat, lng, formatted_address);
        }
        return location_attributes;
    }

    /**
     * A null LatLng clears all four location values and ignores formattedAddress. Otherwise the
     * columns and the object are set from the same values.
     */
    public void setLocation(LatLng latLng, String formattedAddress) {
        if (latLng == null) {
            this.lat = null;
            this.lng = null;
            this.formatted_address = null;
            this.location_attributes = null;
        } else {
            this.lat = latLng.latitude;
            this.lng = latLng.longitude;
            this.formatted_address = formattedAddress;
            this.location_attributes = new LocationAttributes(lat, lng, formattedAddress);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order the Parcel constructor reads them. The job and
        // location_attributes are left out.
        Parcels.writeLong(this.id, dest);
        Parcels.writeString(this.step_type, dest);
        Parcels.writeInteger(this.sequence_order, dest);
        Parcels.writeDouble(this.lat, dest);
        Parcels.writeDouble(this.lng, dest);
        Parcels.writeString(this.formatted_address, dest);
        Parcels.writeBoolean(this.hazardsConfirmation, dest);
        Parcels.writeDate(this.completed_at, dest);
    }

    /**
     * Used only through CREATOR; job stays null here until NewJob's Parcel constructor sets it.
     */
    private NewStep(Parcel in) {
        this.id = Parcels.readLong(in);
        this.step_type = Parcels.readString(in);
        this.sequence_order = Parcels.readInteger(in);
        this.lat = Parcels.readDouble(in);
        this.lng = Parcels.readDouble(in);
        this.formatted_address = Parcels.readString(in);
        this.hazardsConfirmation = Parcels.readBoolean(in);
        this.completed_at = Parcels.readDate(in);
    }
}
