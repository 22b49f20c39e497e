/*
 * Holds one job both as an ORMLite row in the "jobs" table and as a Gson-mapped server object,
 * with eagerly loaded child collections of steps, custom fields, conditions, hazards, hazard
 * signatures, notes, dependencies, periods and equipment. Most derived values, such as progress
 * state, display duration, start and end times and step counts, come from walking the steps
 * collection in its stored order. That collection must therefore be loaded, and ORMLite orders it
 * by the "order" column. Fields without @Expose, such as the saved map camera, the read flags and
 * the direction data, are kept on the device, and copyLocalState carries them from one Job
 * instance to another. Jobs sort by cell_point_date through compareTo and getOrderingDate, and
 * getSearchResult checks a lowercased filter against ids, names, steps, fields and the address in
 * a fixed priority order.
 */
package com.drabelia.android.model;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.dao.JobDaoImpl;
import com.drabelia.android.ui.jobcreator.JobTemplateType;
import com.drabelia.android.util.ConditionalLogicValidator;
import com.drabelia.android.util.CustomFieldFileManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "jobs", daoClass = JobDaoImpl.class)
public class Job extends JobListItem implements Comparable<JobListItem>, SearchableItem {

    /**
     * Progress states returned by getProgressState; the numeric values do not follow the order in
     * which a job moves through them.
     */
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_UNSEEN = 1;
    public static final int STATE_COMPLETED = 2;
    public static final int STATE_STARTED = 3;

    /**
     * Returned only while the first step is incomplete, an auto-decline period is set and
     * confirmation is anything other than "accepted".
     */
    public static final int STATE_NOT_ACCEPTED = 4;

    /* Remote ID */
    @DatabaseField(id = true)
    @Expose
    @SerializedName("id")
    public Long _id;

    @DatabaseField
    @Expose
    public String display_id;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Expose
    public Date created_at;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Expose
    public Date updated_at;

    @DatabaseField(canBeNull=true, dataType = DataType.DATE_LONG)
    @Expose
    public Date paused_at;

    @DatabaseField
    @Expose
    public Integer planned_duration;

    @DatabaseField
    @Expose
    public Integer actual_duration;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Expose
    public Date planned_start_at;

    /**
     * Both the column and the JSON key are "complete_deadline", the same string as the
     * COMPLETION_DEADLINE constant.
     */
    @Expose
    @DatabaseField(canBeNull=true, dataType = DataType.DATE_LONG, columnName = "complete_deadline")
    @SerializedName("complete_deadline")
    public Date completionDeadline;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Expose
    public Date cell_point_date;

    @DatabaseField
    @Expose
    public String customer_name;

    @DatabaseField(canBeNull = true)
    @Expose
    public long asset_id;

    @DatabaseField(canBeNull = true)
    @Expose
    public String asset_name;

    @DatabaseField
    @Expose
    public String label_1;

    @DatabaseField
    @Expose
    public String label_2;

    @DatabaseField
    @Expose
    public String label_3;

    @DatabaseField
    @Expose
    public String template_name;

    @DatabaseField
    @Expose
    public String confirmation;

    /**
     * Values compared against confirmation; getProgressState only checks for the accepted value.
     */
    public static final String CONFIRMATION_STATE_ACCEPTED = "accepted";
    public static final String CONFIRMATION_STATE_PENDING = "pending";
    public static final String CONFIRMATION_STATE_DECLINED = "declined";

    /**
     * Read from JSON but never written back (serialize = false). A non-null value makes
     * getProgressState check confirmation before looking at the opened flag.
     */
    @DatabaseField(canBeNull=true)
    @Expose(deserialize = true, serialize = false)
    public Long auto_decline_period = null;

    @DatabaseField
    @Expose
    public Long partner_id;

    @DatabaseField
    @Expose
    public boolean is_quote;

    @DatabaseField
    @Expose
    public boolean is_prototype = false;

    @DatabaseField
    @Expose
    public boolean is_incident = false;

    @DatabaseField
    @Expose
    public boolean is_canceled = false;

    @DatabaseField
    @Expose
    public boolean is_paused = false;

    @DatabaseField(canBeNull = true)
    public String overview_points = null;

    @DatabaseField(canBeNull = true)
    public String directions_error = null;

    /**
     * The private constant supplies both the JSON key and the column name, so the two cannot drift
     * apart.
     */
    @Expose
    @SerializedName(COLUMN_HAS_ACKNOWLEDGED_HAZARDS)
    @DatabaseField(columnName = COLUMN_HAS_ACKNOWLEDGED_HAZARDS)
    public boolean hasAcknowledgedHazards;

    @Expose
    @DatabaseField
    public Long parent_job_id;

    /**
     * With foreignAutoRefresh, ORMLite loads the matching invoice row whenever this job is read,
     * instead of leaving only its id filled in.
     */
    @Expose
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public Invoice invoice;

    /**
     * The five last* fields store a saved map camera; getLastCameraPosition returns null unless
     * all five are non-null, and setLastCameraPosition(null) clears all five.
     */
    @DatabaseField(canBeNull=true)
    private Double lastLat = null;

    @DatabaseField(canBeNull=true)
    private Double lastLong = null;

    @DatabaseField(canBeNull=true)
    private Float lastZoom = null;

    @DatabaseField(canBeNull=true)
    private Float lastTilt = null;

    @DatabaseField(canBeNull=true)
    private Float lastBearing = null;

    /**
     * DataType.SERIALIZABLE stores the whole list as Java-serialized bytes in one column, so the
     * database cannot query individual tag ids.
     */
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Long> tags;

    @DatabaseField(canBeNull = true)
    public String hazard_declaration = null;

    /* Only set the following fields locally. */
    @DatabaseField
    public Boolean opened = false;

    /**
     * Device-only flag; clearUpdateIndicators resets it to false and copyLocalState preserves it.
     */
    @DatabaseField
    public Boolean updated = false;

    /**
     * Device-only flag, carried over by copyLocalState and never changed in this class.
     */
    @DatabaseField
    public Boolean seen_in_list = false;

    @Expose
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    public ArrayList<Long>group_ids;

    @DatabaseField
    @Expose
    public boolean enable_hazards;

    @DatabaseField
    @Expose
    public Long use_asset_location_step_id;

    @DatabaseField
    @Expose
    public Long customer_id;

    /**
     * Eager foreign collections are loaded together with the job row, so every query that reads a
     * Job also reads these child rows.
     */
    @ForeignCollectionField(eager = true)
    @Expose
    public Collection<Equipment> equipments;

    public static final String COLUMN_PLANNED_START_AT = "planned_start_at";
    public static final String COLUMN_REMOTE_ID = "_id";
    public static final String COLUMN_IS_PAUSED = "is_paused";
    public static final String COLUMN_IS_CANCELED = "is_canceled";
    public static final String COLUMN_CUSTOMER_NAME = "customer_name";
    public static final String COLUMN_CELL_POINT_DATE = "cell_point_date";
    public static final String COLUMN_IS_QUOTE = "is_quote";
    public static final String COLUMN_IS_INCIDENT = "is_incident";
    public static final String COLUMN_PARTNER_ID = "partner_id";
    public static final String COLUMN_UPDATED = "updated";
    public static final String COLUMN_OPENED = "opened";
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_CONFIRMATION = "confirmation";
    /**
     * Matches the column name given to completionDeadline.
     */
    public static final String COMPLETION_DEADLINE = "complete_deadline";
    public static final String COLUMN_TEMPLATE_NAME = "template_name";
    public static final String COLUMN_PARENT_JOB_ID = "parent_job_id";
    public static final String COLUMN_IS_PROTOTYPE = "is_prototype";
    public static final String COLUMN_USE_ASSET_ADDRESS_STEP_ID = "use_asset_location_step_id";
    public static final String COLUMN_ENABLE_HAZARDS = "enable_hazards";

    /**
     * Private, but still used by the hasAcknowledgedHazards annotations above.
     */
    private static final String COLUMN_HAS_ACKNOWLEDGED_HAZARDS = "has_acknowledged_hazards";

    public static final String STEPS = "steps";

    /**
     * Log tag used by getLastPeriod.
     */
    public static final String TAG = "vwork.JobBean";

    /**
     * Private and exposed through getCustom_fields, which returns an empty list instead of null;
     * toString and getSearchResult read the field directly and so need it loaded.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "order")
    @Expose
    private Collection<CustomField> custom_fields;

    /**
     * Ordered by the step "order" column. The first/last and prefix logic below relies on
     * iteration order matching step order.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "order")
    @Expose
    public Collection<Step> steps;

    @ForeignCollectionField(eager = true)
    @Expose
    public Collection<CustomFieldCondition> conditions;

    /**
     * Signatures are ordered by id and notes newest first (created_at descending).
     */
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    @Expose
    public Collection<HazardSignature> hazard_signatures;

    @ForeignCollectionField(eager = true)
    @Expose
    public Collection<Hazard> hazards;

    @ForeignCollectionField(eager = true, orderColumnName = "created_at", orderAscending = false)
    @Expose
    public Collection<JobNote> notes;

    @ForeignCollectionField(eager = true)
    @Expose
    public Collection<JobDependency>depends_on;

    @ForeignCollectionField(eager = true)
    @Expose
    public Collection<JobPeriod> periods;

    /**
     * Gson Type token for deserializing a JSON array into a Collection<Job>.
     */
    public static Type jobsArray = new TypeToken<Collection<Job>>(){}.getType();

    public Job() {
        // All persisted classes must define a no-arg constructor with at least package visibility
    }

    @Override
    public String toString() {
        // Both steps and custom_fields must be non-null here, because their sizes are formatted
        // into the string.
        return String.format(
            "[Job %d: paused=%b cell_point_date=%s steps=%d fields=%d]",
            _id, is_paused, cell_point_date, steps.size(), custom_fields.size()
        );
    }

    public String getCustomerString() {
        return customer_name == null ? "No Customer" : customer_name;
    }

    /**
     * Copies the local state values from the provided Job instance onto this
     * one.
     *
     * @param job The `Job` to copy local state value from
     */
    public void copyLocalState(Job job) {
        // A null source leaves all local state on this instance unchanged.
        if (job == null) {
            return;
        }

        // Copies only the ten device-kept fields, so values from the server already on this
        // instance are left alone.
        this.lastLat = job.lastLat;
        this.lastLong = job.lastLong;
        this.lastZoom = job.lastZoom;
        this.lastTilt = job.lastTilt;
        this.lastBearing = job.lastBearing;
        this.opened = job.opened;
        this.updated = job.updated;
        this.seen_in_list = job.seen_in_list;
        this.directions_error = job.directions_error;
        this.overview_points = job.overview_points;
    }

    /**
     * Sorts a copy of the steps with Step's own ordering, leaving the stored collection untouched.
     * There must be at least one step, because get(0) is read unconditionally.
     */
    public int getProgressState() {
        ArrayList<Step> stepList = new ArrayList<>(steps);
        Collections.sort(stepList);

        if (!stepList.get(0).isCompleted()) {
            // Once auto_decline_period is set, confirmation must be non-null for equals to be
            // called. For example, a pending job with an incomplete first step reports
            // NOT_ACCEPTED whether or not it was opened.
            if (auto_decline_period != null && !confirmation.equals(CONFIRMATION_STATE_ACCEPTED)) {
                return STATE_NOT_ACCEPTED;
            }
            else if (opened)
                return STATE_NOT_STARTED;
            else
                return STATE_UNSEEN;
        }

        // Reached only when the first step is complete. With steps [done, done, open] the result
        // is STARTED, and a single completed step counts as both first and last, giving COMPLETED.
        if (stepList.get(stepList.size() - 1).isCompleted()) {
            return STATE_COMPLETED;
        }

        return STATE_STARTED;
    }

    @Override
    public int compareTo(JobListItem another) {
        // A job without a date sorts after every dated item, and two undated items compare as
        // equal.
        if (getOrderingDate() == null) {
            if (another.getOrderingDate() == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (another.getOrderingDate() == null) {
            return -1;
        } else {

            return getOrderingDate().compareTo(another.getOrderingDate());
        }
    }

    /**
     * When no step lacks completed_at and a leading completed step exists, returns the span from
     * the first step's completion to the last completed step's, each divided by 1000. For example,
     * 1,000,000 and 4,600,000 give 3600. Otherwise it returns planned_duration, which must then be
     * non-null to unbox.
     */
    public int getDisplayDuration() {
        if (getFirstUncompletedStep() == null) {
            Step lastCompleteStep = getLastCompleteStep();
            if (lastCompleteStep != null) {
                //otherwise we have a complete job
                long startEpoch = steps.iterator().next().getCompletedAtLong() / 1000,
                    stopEpoch = lastCompleteStep.getCompletedAtLong() / 1000;
                return (int)(stopEpoch - startEpoch);
            }

        }
        return planned_duration;
    }

    public Date getDisplayStartTime() {
        // The catch covers both an empty steps collection, where next() throws, and a null one,
        // falling back to cell_point_date.
        try {
            Step firstStep = steps.iterator().next();
            if (firstStep != null && firstStep.isCompleted())
                return firstStep.completed_at;
            else
                return cell_point_date;
        } catch (Exception e) {
            return cell_point_date;
        }
    }

    /**
     * Stops at the first incomplete step, so it returns the end of the leading completed run. For
     * [done, done, open, done] it returns the second step.
     */
    public Step getLastCompleteStep() {
        Step tmp = null;
        for (Step step : steps) {
            if (step.isCompleted()) {
                tmp = step;
            } else {
                break;
            }
        }
        return tmp;
    }

    public Step getLastStep() {
        // Returns null only when steps is empty.
        Step tmp = null;
        for (Step step : steps) {
            tmp = step;
        }
        return tmp;
    }

    public Date getLastStepCompletedAt() {
        Step tmp = getLastStep();
        return tmp != null ? tmp.completed_at : null;
    }

    public boolean isStarted() {
        // Each iterator() call starts again at the first step, so this checks whether the first
        // step is completed.
        return steps.iterator().hasNext() && steps.iterator().next().isCompleted();
    }

    public boolean canAddHazards() {
        // depends_on must be non-null here, unlike in hasUnmetDependencies, which tolerates null.
        return this.enable_hazards && 0 == depends_on.size();
    }

    /**
     * Counts only the leading completed run. For [done, open, done] this gives 1, while
     * getRemainingSteps gives 1 remaining.
     */
    public int getCompletedStepCount() {
        int count = 0;
        for (Step step : steps) {
            if (step.isCompleted())
                count++;
            else
                break;
        }
        return count;
    }

    public int getStepCount() {
        return steps.size();
    }

    /**
     * Returns the first non-null step address in step order, or "" when none has one.
     */
    public String getFirstAddress() {
        for (Step step : steps) {
            if (step.formatted_address != null)
                return step.formatted_address;
        }
        return "";
    }

    /**
     * The location of the first step that has one, or null if no step has a
     * location.
     */
    public LocationAttributes getFirstGeocodedLocation() {
        for (Step step : steps) {
            if (step.hasLocation()) {
                return new LocationAttributes(step.latitude, step.longitude, step.formatted_address);
            }
        }

        return null;
    }

    public CameraPosition getLastCameraPosition() {
        // A partially saved camera counts as none saved.
        if ((lastLat == null) || (lastLong == null) || (lastZoom == null) || (lastTilt == null) || (lastBearing == null)) {
            return null;
        }

        return new CameraPosition(new LatLng(lastLat, lastLong), lastZoom, lastTilt, lastBearing);
    }

    public void setLastCameraPosition(
            final CameraPosition cameraPosition) {
        // Null clears every saved value, so getLastCameraPosition returns null afterwards.
        if (cameraPosition == null) {
            lastLat = null;
            lastLong = null;
            lastTilt = null;
            lastZoom = null;
            lastBearing = null;
        }
        else {
            lastLat = cameraPosition.target.latitude;
            lastLong = cameraPosition.target.longitude;
            lastZoom = cameraPosition.zoom;
            lastTilt = cameraPosition.tilt;
            lastBearing = cameraPosition.bearing;
        }

    }

    /**
     * Tests completed_at directly rather than isCompleted(), returning the first step in order
     * that has no completion time.
     */
    public Step getFirstUncompletedStep() {
        for (Step step : steps) {
            if (step.completed_at == null) {
                return step;
            }
        }

        return null;
    }

    public Collection<CustomField> getCustom_fields() {
        // Returns the live stored collection when present, so changes through it affect this job.
        // Otherwise it returns a new empty list.
        return custom_fields == null ? new ArrayList<CustomField>() : custom_fields;
    }

    public int getDisplayableCustomFieldCount() {
        if (custom_fields == null) {
            return 0;
        }

        int displayableCount = 0;
        for (CustomField cf : custom_fields) {
            // Only fields with hidden set to false are counted; null custom_fields counts as zero.
            if (!cf.hidden) {
                displayableCount++;
            }
        }

        return displayableCount;
    }

    public Date getActualStartAt() {
        // Requires at least one step, because next() is called without a hasNext() check.
        Step firstStep = steps.iterator().next();
        if (firstStep != null && firstStep.completed_at != null) {
            return firstStep.completed_at;
        }

        return null;
    }

    public Date getActualEndAt() {
        if (steps != null && !steps.isEmpty()) {
            // Takes the last element in iteration order, which is the highest "order" step.
            Step lastStep = (Step) steps.toArray()[steps.size() - 1];
            if (lastStep != null && lastStep.completed_at != null) {
                return lastStep.completed_at;
            }
        }

        return null;
    }

    /**
     * Determines if the required `CustomField` instances on this job have
     * been sufficiently completed.
     *
     * @param fileManager The `CustomFieldFileManager` to use for retrieving file custom field values
     * @return true if all required custom fields are completed, false if any are still missing
     */
    public boolean requiredCustomFieldsHaveBeenCompleted(final CustomFieldFileManager fileManager) {
        // Rebuilds the validator's cache from this job before any field is checked. The loop then
        // stops at the first field whose isValid fails, and with no fields it returns true.
        ConditionalLogicValidator.buildCache(this);

        for (final CustomField customField : this.getCustom_fields()) {
            if (!customField.isValid(fileManager)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts every completed step, not just a leading run, so isCompleted is true for a job with
     * no steps.
     */
    public int getRemainingSteps() {
        int completed = 0;
        for (Step step : steps) {
            if (step.isCompleted()) {
                completed++;
            }
        }
        return steps.size() - completed;
    }

    public boolean needsManualHazardAcknowledgement() {
        boolean hasNoSigningPermission = true;
        for (HazardSignature hazardSignature: this.hazard_signatures) {
            // Only the exact string "required" marks a signature as needing signing.
            if (null != hazardSignature.permission && hazardSignature.permission.equals("required"))
                hasNoSigningPermission = false;
        }

        // True when there are no signatures or none is marked "required". For example, two
        // signatures marked "optional" give true.
        return (this.hazard_signatures.size() == 0) || hasNoSigningPermission;
    }

    public boolean isCompleted() {
        return this.getRemainingSteps() == 0;
    }

    /**
     * Get the most-recent period for this Job, i.e. the one with the latest
     * start time. A period without a start time is replaced by the next one.
     *
     * @return The latest JobPeriod, or null iff this Job has no JobPeriods.
     */
    @Nullable
    public JobPeriod getLastPeriod() {
        JobPeriod last = null;
        if (this.periods != null && !this.periods.isEmpty()) {
            for (final JobPeriod crt : this.periods) {
                ConditionalLog.i(TAG, "Period: " + crt);
                // An undated period in last is always replaced, but an undated crt never replaces
                // a dated one. On equal start times the earlier one in iteration order is kept.
                // For example, [null, T2, T1] ends with T2.
                if (last == null || last.started_at == null || (crt.started_at != null && last.started_at.before(crt.started_at))) {
                    last = crt;
                }
            }

            ConditionalLog.i(TAG, "Last period: " + last);
        }

        return last;
    }

    @Override
    public SearchResult getSearchResult(String filter) {
        // A null filter means no match, while an empty filter matches every job with rank 0 and
        // the template name as its snippet.
        if (filter == null)
            return null;

        if ("".equals(filter))
            return new SearchResult(this, this.template_name, 0);

        // Fields are lowercased before each contains check, so matching ignores case. The third
        // argument is the match rank, from 0 for ids to 6 for the address.
        filter = filter.toLowerCase();

        // _id must be non-null for Long.toString(long) to unbox it.
        if (Long.toString(_id).toLowerCase().contains(filter)) {
            String snippet = buildSnippet("ID", Long.toString(_id));
            return new SearchResult(this, snippet, 0);
        }

        if (display_id != null && display_id.toLowerCase().contains(filter)) {
            String snippet = buildSnippet("ID", display_id);
            return new SearchResult(this, snippet, 0);
        }

        // Checks stop at the first hit. For example, "smi" matching both the template name and the
        // customer "Smith" returns rank 1 with a Name snippet.
        if (template_name != null && template_name.toLowerCase().contains(filter)) {
            String snippet = buildSnippet("Name", template_name);
            return new SearchResult(this, snippet, 1);
        }
        if (customer_name != null && customer_name.toLowerCase().contains(filter)) {
            String snippet = buildSnippet("Customer", customer_name);
            return new SearchResult(this, snippet, 2);
        }
        if (asset_name != null && asset_name.toLowerCase().contains(filter)) {
            String snippet = buildSnippet("Asset", asset_name);
            return new SearchResult(this, snippet, 3);
        }

        // Step and CustomField matchers receive the already-lowercased filter. Both collections
        // are read as fields and must be non-null.
        for (Step s : steps) {
            if (s.matchesSearchTerm(filter)) {
                return new SearchResult(this, buildSnippet("Step", s.name), 4);
            }
        }

        for (CustomField f : custom_fields) {
            if (f.matchesSearchTerm(filter)) {
                return new SearchResult(this, buildSnippet("Field", f.label), 5);
            }
        }

        if (getFirstAddress() != null && getFirstAddress().toLowerCase().contains(filter)) {
            return new SearchResult(this, buildSnippet("Address", getFirstAddress()), 6);
        }

        return null;
    }

    @Override
    public long getSearchId() {
        return this._id;
    }

    @Override
    public String getSearchTitle() {
        return getCustomerString();
    }

    private String buildSnippet(String label, String value) {
        // Produces three lines: the matched label and value, the template name and the display id.
        // A null value is printed as "null" by string concatenation.
        return label + ": " + value + "\n" + template_name + "\n" + display_id;
    }

    public void clearUpdateIndicators() {
        // Marking the job opened stops getProgressState from reporting STATE_UNSEEN.
        opened = true;
        updated = false;
    }

    /* Method for JobListItem */
    @Override
    public Date getOrderingDate() {
        // Jobs sort by cell_point_date; a null date puts the job after all dated items.
        return cell_point_date;
    }

    @Override
    public Long getId() {
        return _id;
    }

    public int getHazardsCount() {
        // The hazards collection and, below, the notes collection must be loaded, because their
        // size() is called without a null check.
        return hazards.size();
    }

    public int getJobType() {
        // is_quote takes precedence over is_incident, and with neither set the type is JOB.
        return is_quote? JobTemplateType.QUOTE : is_incident ? JobTemplateType.INCIDENT : JobTemplateType.JOB;
    }

    public int getNotesCount() {
        return notes.size();
    }

    /**
     * Whether or not this Job depends on Jobs that are not yet complete.
     *
     * @return True iff there is at least one Job upon which this Job is dependent,
     * and then at least one of those Jobs is not yet complete.
     */
    public boolean hasUnmetDependencies() {
        if (this.depends_on == null)
            return false;
        boolean hasUnmet = false;
        for (final JobDependency dep : this.depends_on) {
            if (!dep.is_complete) {
                hasUnmet = true;
                break;
            }
        }
        return hasUnmet;
    }

    public List<JobDependency> getUnmetDependencies() {
        // Returns a new list that keeps depends_on order and is empty when depends_on is null, so
        // callers never receive null.
        List<JobDependency> unmet = new ArrayList<>();
        if (this.depends_on == null)
            return unmet;
        for (final JobDependency dep : this.depends_on) {
            if (dep.is_complete)
                continue;
            unmet.add(dep);
        }
        return unmet;
    }


}
