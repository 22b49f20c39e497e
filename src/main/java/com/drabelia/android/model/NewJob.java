/*
 * Holds a job drafted on the device, stored by ORMLite in the new_jobs table, with its steps,
 * custom fields and hazards kept as eager foreign collections. A draft is built from a template
 * Job by fromTemplate or incidentFromTemplate, or copied from another draft by fromNewJob. In each
 * case every child is rebuilt through its own factory with the new job as its parent. getPostBody
 * turns the job into a JSON request body wrapped in a "job" object, changing some collections only
 * for the length of the call. The Parcel writer and the Parcel constructor must use the same field
 * order, and the constructor links every child back to the job it reads. The customer display
 * fields are filled from one of three customer sources or cleared together.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.db.dao.NewJobDaoImpl;
import com.drabelia.android.util.Parcels;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import retrofit.mime.TypedByteArray;

@DatabaseTable(daoClass = NewJobDaoImpl.class, tableName = "new_jobs")
public class NewJob implements Parcelable {
    /**
     * Each constant equals the name of a field below, which ORMLite uses as the column name when
     * no columnName is given.
     */
    public static final String COLUMN_PLANNED_START_AT = "planned_start_at";
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_PARENT_JOB_ID = "parent_job_id";
    public static final String COLUMN_IS_INCIDENT = "is_incident";
    public static final String COLUMN_ENABLE_HAZARDS = "enable_hazards";

    /**
     * Copies the template's settings into a fresh draft whose id is null, so saving it inserts a
     * new row. template_id takes the template's own _id, and user_id, planned_start_at and the
     * customer display fields are not copied. The template's custom fields, steps and hazards are
     * read without null checks, so all three must be present.
     */
    public static NewJob fromTemplate(Job sourceJob) {
        NewJob newJob = new NewJob();
        newJob.template_name = sourceJob.template_name;
        newJob.template_id = sourceJob._id;
        newJob.customer_id = sourceJob.customer_id;
        newJob.customer_name = sourceJob.customer_name;
        newJob.planned_duration = sourceJob.planned_duration;
        // The child lists are sized to the template's counts, so filling them below needs no
        // resizing.
        newJob.custom_fields_attributes = new ArrayList<>(sourceJob.getCustom_fields().size());
        newJob.steps_attributes = new ArrayList<>(sourceJob.getStepCount());
        newJob.hazards_attributes = new ArrayList<>(sourceJob.getHazardsCount());
        newJob.is_quote = sourceJob.is_quote;
        newJob.is_incident = sourceJob.is_incident;
        newJob.parent_job_id = sourceJob.parent_job_id;
        newJob.enable_hazards = sourceJob.enable_hazards;
        newJob.use_asset_location_step_id = sourceJob.use_asset_location_step_id;
        // The tags are copied into a new list so that changing the draft's tags leaves the
        // template's list alone. A null list becomes an empty one.
        if (sourceJob.tags != null) {
            newJob.tags = new ArrayList<>(sourceJob.tags);
        } else {
            newJob.tags = new ArrayList<>();
        }

        // Group ids are never taken from a template; a draft built here starts with none.
        newJob.group_ids = null;

        for (CustomField customField : sourceJob.getCustom_fields()) {
            newJob.custom_fields_attributes.add(NewCustomField.fromCustomField(customField, newJob));
        }
        // Steps are copied in the template collection's order, and each keeps its own
        // sequence_order taken from the step's order.
        for (Step step : sourceJob.steps) {
            newJob.steps_attributes.add(NewStep.fromStep(step, newJob));
        }
        for (Hazard hazard : sourceJob.hazards) {
            newJob.hazards_attributes.add(NewHazard.fromHazard(hazard, newJob));
        }
        return newJob;
    }

    /**
     * Builds a new job from the template. When a related job is given, its customer is copied
     * and its first geocoded location is set on the new job's first step.
     * @param sourceJob the template job
     * @param relatedJob the job that is being reported as an incident
     * @return the new job
     */
    public static NewJob incidentFromTemplate(Job sourceJob, @Nullable Job relatedJob) {
        // The template's customer is replaced only when a related job is given; otherwise the
        // result equals fromTemplate's.
        NewJob newJob = NewJob.fromTemplate(sourceJob);
        if (relatedJob != null) {
            newJob.customer_id = relatedJob.customer_id;
            newJob.customer_name = relatedJob.customer_name;

            // With a related job, the template must have at least one step, because next() on an
            // empty iterator throws NoSuchElementException.
            NewStep firstStep = newJob.steps_attributes.iterator().next();
            LocationAttributes locationAttributes = relatedJob.getFirstGeocodedLocation();
            // When the related job has no geocoded location, the first step keeps the location it
            // got from the template.
            if (locationAttributes != null) {
                firstStep.setLocation(new LatLng(locationAttributes.lat, locationAttributes.lng), locationAttributes.formatted_address);
            }
        }

        return newJob;
    }

    /**
     * Copies a draft into a new draft whose id is null. Unlike fromTemplate it keeps user_id and
     * the group ids, but it leaves out use_asset_location_step_id, asset_id, planned_start_at, the
     * actual start and end times, customer_attributes and the customer display fields. All three
     * child collections of the source must be non-null.
     */
    public static NewJob fromNewJob(NewJob sourceJob) {
        NewJob newJob = new NewJob();
        newJob.template_name = sourceJob.template_name;
        newJob.template_id = sourceJob.template_id;
        newJob.customer_id = sourceJob.customer_id;
        newJob.customer_name = sourceJob.customer_name;
        newJob.user_id = sourceJob.user_id;
        // The copy gets its own group id list, so changes to one job's groups do not show in the
        // other.
        newJob.group_ids = null;
        if (sourceJob.group_ids != null) {
            newJob.group_ids = new ArrayList<>(sourceJob.group_ids);
        }
        newJob.planned_duration = sourceJob.planned_duration;
        newJob.custom_fields_attributes = new ArrayList<>(sourceJob.custom_fields_attributes.size());
        newJob.steps_attributes = new ArrayList<>(sourceJob.steps_attributes.size());
        newJob.hazards_attributes = new ArrayList<>(sourceJob.hazards_attributes.size());
        newJob.is_quote = sourceJob.is_quote;
        newJob.is_incident = sourceJob.is_incident;
        newJob.parent_job_id = sourceJob.parent_job_id;
        newJob.enable_hazards = sourceJob.enable_hazards;
        if (sourceJob.tags != null) {
            newJob.tags = new ArrayList<>(sourceJob.tags);
        } else {
            newJob.tags = new ArrayList<>();
        }

        for (NewCustomField customField : sourceJob.custom_fields_attributes) {
            newJob.custom_fields_attributes.add(NewCustomField.fromNewCustomField(customField, newJob));
        }

        for (NewStep step : sourceJob.steps_attributes) {
            newJob.steps_attributes.add(NewStep.fromNewStep(step, newJob));
        }

        for (NewHazard hazard : sourceJob.hazards_attributes) {
            newJob.hazards_attributes.add(NewHazard.fromNewHazard(hazard, newJob));
        }
        return newJob;
    }

    /**
     * Formats job attributes as string to post to api
     * This method will format a post body string with the fields the api expects as parameters
     * Also logs the json body
     * @return json pre-formatted in a TypedByteArray
     */
    public TypedByteArray getPostBody() {
        // An empty custom field list is set to null only while the JSON is built. Afterwards it is
        // replaced by a new empty ArrayList rather than the original collection.
        boolean needsCustomFieldsReset = false;
        if (custom_fields_attributes != null && custom_fields_attributes.isEmpty()) {
            needsCustomFieldsReset = true;
            custom_fields_attributes = null;
        }

        // Other code reading this job during the call can see the nulled values, since these steps
        // change the job's own fields.
        boolean needsGroupIdsReset = false;
        if (group_ids != null && group_ids.size() == 1 && group_ids.get(0) == 0l) {
            needsGroupIdsReset = true;
            // a single group id of 0 is sent as no group ids
            group_ids = null;
        }

        boolean needsHazardsReset = false;
        // Hazards that are null or empty are both nulled for serialization and both come back as
        // an empty list. A job whose hazards were null therefore has an empty list after the call.
        if (hazards_attributes == null || hazards_attributes.isEmpty()) {
            needsHazardsReset = true;
            hazards_attributes = null;
        }

        // The serialized job is wrapped by hand, giving a body of the shape { "job": {...} }. The
        // fields are restored only after toJson returns.
        String formattedJSON = String.format("{ \"job\": %s }", GsonInstance.getExcludeCustomFieldIdInstance().toJson(this));
        // The whole body, customer details included, is passed to the app's conditional logger.
        ConditionalLog.i("NewJob", "JSON: %s", formattedJSON);

        if (needsCustomFieldsReset) {
            custom_fields_attributes = new ArrayList<>();
        }
        if (needsHazardsReset) {
            hazards_attributes = new ArrayList<>();
        }

        // The single 0 group id is rebuilt as a new one-element list holding 0, so the job looks
        // as it did before the call.
        if (needsGroupIdsReset) {
            group_ids = new ArrayList<>();
            group_ids.add(0l);
        }

        // The body is encoded as UTF-8 bytes and labelled application/json.
        return new TypedByteArray("application/json", formattedJSON.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reading order in NewJob(Parcel) exactly, or every
        // later field is read into the wrong slot. use_asset_location_step_id and asset_id are not
        // written, so they are null after a round trip.
        Parcels.writeLong(this.id, dest);
        Parcels.writeLong(this.customer_id, dest);
        Parcels.writeString(this.customer_name, dest);
        Parcels.writeString(this.template_name, dest);
        Parcels.writeLong(this.template_id, dest);

        Parcels.writeSerializable(this.group_ids, dest);

        Parcels.writeInteger(this.planned_duration, dest);
        Parcels.writeDate(this.actual_start_at, dest);
        Parcels.writeDate(this.actual_end_at, dest);
        Parcels.writeLong(this.user_id, dest);

        // Each collection is copied into an ArrayList for writing. new ArrayList throws
        // NullPointerException on a null collection, so all three must be non-null here. The
        // children are written without their job link.
        Parcels.writeTypedList(new ArrayList<>(this.steps_attributes), dest);

        Parcels.writeTypedList(new ArrayList<>(this.custom_fields_attributes), dest);

        Parcels.writeTypedList(new ArrayList<>(this.hazards_attributes), dest);
        Parcels.writeLongList(this.tags, dest);
        Parcels.writeParcelable(this.customer_attributes, dest);
        Parcels.writeDate(this.planned_start_at, dest);
        Parcels.writeBoolean(this.is_quote, dest);
        Parcels.writeBoolean(this.is_incident, dest);
        Parcels.writeBoolean(this.enable_hazards, dest);
        Parcels.writeLong(this.parent_job_id, dest);
        Parcels.writeDouble(this.customer_display_lat, dest);
        Parcels.writeDouble(this.customer_display_lng, dest);
        Parcels.writeString(this.customer_display_address, dest);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android uses this creator to rebuild the job from a Parcel, as the Parcelable contract
     * requires.
     */
    public static final Creator<NewJob> CREATOR = new Creator<NewJob>() {
        public NewJob createFromParcel(Parcel source) {
            return new NewJob(source);
        }

        public NewJob[] newArray(int size) {
            return new NewJob[size];
        }
    };

    /**
     * ORMLite needs a no-argument constructor to build rows it loads.
     */
    public NewJob() {
    }

    public NewJob(Parcel in) {
        this.id = Parcels.readLong(in);
        this.customer_id = Parcels.readLong(in);
        this.customer_name = Parcels.readString(in);
        this.template_name = Parcels.readString(in);
        this.template_id = Parcels.readLong(in);

        // The group ids come back as a Serializable and are cast without a check to the list type
        // that was written.
        this.group_ids = (ArrayList<Long>) Parcels.readSerializable(in);

        this.planned_duration = Parcels.readInteger(in);
        this.actual_start_at = Parcels.readDate(in);
        this.actual_end_at = Parcels.readDate(in);
        this.user_id = Parcels.readLong(in);
        this.steps_attributes = Parcels.readTypedList(in, NewStep.CREATOR);
        // A null list read back is replaced by an empty one, so the job never holds null children
        // after being read from a Parcel.
        if (this.steps_attributes == null) {
            this.steps_attributes = new ArrayList<>();
        }
        // Children are parceled without their parent, so the back link is restored here. Without
        // it a step's required job column would be null when saved.
        for (NewStep step : this.steps_attributes) {
            step.job = this;
        }
        this.custom_fields_attributes = Parcels.readTypedList(in, NewCustomField.CREATOR);
        if (this.custom_fields_attributes == null) {
            this.custom_fields_attributes = new ArrayList<>();
        }
        for (NewCustomField customField : this.custom_fields_attributes) {
            customField.job = this;
        }
        this.hazards_attributes = Parcels.readTypedList(in, NewHazard.CREATOR);
        if (this.hazards_attributes == null) {
            this.hazards_attributes = new ArrayList<>();
        }
        for (NewHazard hazard : this.hazards_attributes) {
            hazard.job = this;
        }
        this.tags = Parcels.readLongArrayList(in);
        // The NewCustomer class loader lets the Parcel find that Parcelable class when it reads
        // it.
        this.customer_attributes = Parcels.readParcelable(in, NewCustomer.class.getClassLoader());
        this.planned_start_at = Parcels.readDate(in);
        this.is_quote = Parcels.readBoolean(in);
        this.is_incident = Parcels.readBoolean(in);
        this.enable_hazards = Parcels.readBoolean(in);
        this.parent_job_id = Parcels.readLong(in);
        this.customer_display_lat = Parcels.readDouble(in);
        this.customer_display_lng = Parcels.readDouble(in);
        this.customer_display_address = Parcels.readString(in);
    }

    /**
     * Local row key generated by the database on insert; the factory methods leave it null on the
     * jobs they build.
     */
    @DatabaseField(generatedId = true)
    public Long id;

    @Expose
    @DatabaseField
    public String template_name;

    /**
     * Holds the template's _id, set by fromTemplate.
     */
    @Expose
    @DatabaseField
    public Long template_id;

    /**
     * Set only by fromTemplate; fromNewJob does not copy it and the Parcel does not carry it.
     */
    @Expose
    @DatabaseField
    public Long use_asset_location_step_id;

    @Expose
    @DatabaseField
    public Integer planned_duration;

    /**
     * DATE_LONG stores the date in the column as milliseconds since the epoch.
     */
    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date actual_start_at;

    @Expose
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date actual_end_at;

    /**
     * Optional user to assign the job to
     */
    @Expose
    @DatabaseField
    public Long user_id;

    /**
     * Nothing here sets this field, and it is not written to the Parcel.
     */
    @Expose
    @DatabaseField
    public Long asset_id;

    /**
     * Optional, planned start time
     */
    @Expose
    @DatabaseField(canBeNull = true)
    public Date planned_start_at;

    /**
     * Left null when the customer comes from a NewCustomer that is itself being created.
     */
    @Expose
    @DatabaseField(canBeNull = true)
    public Long customer_id;

    @DatabaseField(canBeNull = true)
    public String customer_name;

    /**
     * foreignAutoRefresh makes ORMLite load the whole NewCustomer row when the job is loaded, not
     * just its id.
     */
    @Expose
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public NewCustomer customer_attributes;

    @Expose
    @DatabaseField
    public boolean is_quote;

    @Expose
    @DatabaseField(id = false)
    public boolean is_incident;

    @Expose
    @DatabaseField
    public boolean enable_hazards;

    @Expose
    @DatabaseField(canBeNull = true)
    public Long parent_job_id;

    /**
     * The steps load together with the job, ordered by their sequence_order column.
     */
    @Expose
    @ForeignCollectionField(eager = true, orderColumnName = "sequence_order")
    public Collection<NewStep> steps_attributes;

    @Expose
    @ForeignCollectionField(eager = true, orderColumnName = "order")
    public Collection<NewCustomField> custom_fields_attributes;

    @Expose
    @ForeignCollectionField(eager = true, orderColumnName = "order")
    public Collection<NewHazard> hazards_attributes;

    /**
     * Stored as a serialized Java object in a single column, not as a separate table.
     */
    @Expose
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    public ArrayList<Long> group_ids;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Long> tags;

    @DatabaseField(canBeNull = true)
    public Double customer_display_lat;
    @DatabaseField(canBeNull = true)
    public Double customer_display_lng;
    @DatabaseField(canBeNull = true)
    public String customer_display_address;

    /**
     * Maps the flags to a code: 0 for a plain job, 1 for a quote, 2 for an incident. The quote
     * flag is checked first, so a job with both flags set returns 1.
     */
    public int getJobType() {
        int job_type = 0;
        if (is_quote) {
            job_type = 1;
        } else if (is_incident) {
            job_type = 2;
        }
        return job_type;
    }

    /**
     * A search result supplies a server customer id together with its name and display location.
     */
    public void setCustomerDisplayAttributes(@Nullable CustomerSearchResult searchResult) {
        if (searchResult != null) {
            this.customer_id = searchResult.id;
            this.customer_name = searchResult.name;
            this.customer_display_lat = searchResult.lat;
            this.customer_display_lng = searchResult.lng;
            this.customer_display_address = searchResult.address;
        } else {
            clearCustomerDisplayAttributes();
        }
    }

    /**
     * A new customer has no id to copy, so customer_id is cleared. The display location comes from
     * the customer's delivery location.
     */
    public void setCustomerDisplayAttributes(@Nullable NewCustomer newCustomer) {
        if (newCustomer != null) {
            this.customer_id = null;
            this.customer_name = newCustomer.name;
            this.customer_display_lat = newCustomer.delivery_location_lat;
            this.customer_display_lng = newCustomer.delivery_location_lon;
            this.customer_display_address = newCustomer.delivery_location_address;
        } else {
            clearCustomerDisplayAttributes();
        }
    }

    /**
     * When the customer has no delivery location, only the id and name change. The display lat,
     * lng and address keep whatever values they held before.
     */
    public void setCustomerDisplayAttributes(@Nullable Customer customer) {
        if (customer != null){
            this.customer_id = customer._id;
            this.customer_name = customer.name;

            LocationAttributes locationAttributes = customer.getDeliveryLocationAttributes();
            if (locationAttributes != null) {
                this.customer_display_lat = locationAttributes.lat;
                this.customer_display_lng = locationAttributes.lng;
                this.customer_display_address = locationAttributes.getAddress();
            }
        } else {
            clearCustomerDisplayAttributes();
        }
    }

    /**
     * Clears the id, the name and all three display fields together, so no stale location outlives
     * its customer.
     */
    public void clearCustomerDisplayAttributes() {
        this.customer_id = null;
        this.customer_name = null;
        this.customer_display_lat = null;
        this.customer_display_lng = null;
        this.customer_display_address = null;
    }

    /**
     * Returns a location only when both coordinates are present, for example lat 51.5 and lng null
     * gives null. The address may still be null in the returned object.
     */
    @Nullable
    public LocationAttributes getCustomerDisplayLocationAttributes() {
        if (this.customer_display_lat != null && this.customer_display_lng != null) {
            return new LocationAttributes(this.customer_display_lat, this.customer_display_lng, this.customer_display_address);
        } else {
            return null;
        }
    }
}
