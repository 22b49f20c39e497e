package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;

import java.util.Date;

/**
 * A pause or unpause record for one job, stored for sending as an update.
 */
@DatabaseTable(tableName = "job_events")
public class JobEvent extends AbstractUpdate {

	/** job id column name */
	public static final String COLUMN_JOB_ID = "job_id";

	/** event pause type */
	public static final String EVENT_TYPE_PAUSE = "pause";

	/** event unpause type */
	public static final String EVENT_TYPE_UNPAUSE = "unpause";

	@Expose
	@DatabaseField
	public String type;

	@Expose
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date effective_at;

	@DatabaseField
	public Long job_id;

	@Override
	public String toString() {
		return String.format("%s [%s]: job_id=%d, type=%s, effective_at=%s",
				this.getClass().getSimpleName(),
				ISO8601Serializer.iso8601Date(this.getUpdateTime()), this.job_id,
				this.type, this.effective_at);
	}

	/** No-arg ORM constructor */
	public JobEvent() {}

	/**
	 * Additional Constructor for `JobEvent` that sets up various values
	 * necessary for use as update entry.
	 */
	public JobEvent(final boolean isPause, final Job job) {
		// The flag picks the type: true gives "pause" and false gives "unpause".
		this.type         = isPause ? EVENT_TYPE_PAUSE : EVENT_TYPE_UNPAUSE;
		// The event takes effect at construction time, not at send time.
		this.effective_at = new Date();
		// job must be non-null. Only its id is kept.
		this.job_id       = job._id;
	}

}
