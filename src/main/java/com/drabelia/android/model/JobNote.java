/*
 * Stores a job note as an ORMLite row keyed by uuid, which Android can also pass as a Parcelable.
 * The create factories fill in the current time and a random uuid for new notes. writeToParcel and
 * the Parcel constructor must write and read the fields in the same order.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.JobNoteDaoImpl;
import com.drabelia.android.util.UUIDs;

import java.util.Date;

@DatabaseTable(tableName = "job_notes", daoClass = JobNoteDaoImpl.class)
public class JobNote implements Parcelable {

	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_CREATED_AT = "created_at";

	/**
	 * The numeric id is a plain column; uuid is the primary key.
	 */
	@DatabaseField
	@Expose
	public long id;

	@DatabaseField(id=true)
	@Expose
	public String uuid;

	@DatabaseField
	@Expose
	public String body;

	@DatabaseField(columnName = COLUMN_CREATED_AT, dataType = DataType.DATE_LONG)
	@Expose
	@SerializedName("created_at")
	public Date createdAt;

	@DatabaseField
	@Expose
	@SerializedName("created_by_user_id")
	public long createdByUserId;

	@DatabaseField(foreign=true)
	public Job job;

	public static JobNote create() {
		JobNote note = new JobNote();
		note.createdAt = new Date();
		note.uuid = UUIDs.random().toString();
		return note;
	}

	/**
	 * Same as create(), plus the creating user's id.
	 */
	public static JobNote create(long userId) {
		JobNote note = JobNote.create();
		note.createdByUserId = userId;
		return note;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(uuid);
		out.writeString(body);
		// A null createdAt is written as -1, and the Parcel constructor turns -1 back into null.
		out.writeLong(createdAt != null ? createdAt.getTime() : -1);
		out.writeLong(createdByUserId);
	}

	public static final Parcelable.Creator<JobNote> CREATOR
			= new Parcelable.Creator<JobNote>() {
		@Override
		public JobNote createFromParcel(Parcel in) {
			return new JobNote(in);
		}

		@Override
		public JobNote[] newArray(int size) {
			return new JobNote[size];
		}
	};

	public JobNote(){
		// All persisted classes must define a no-arg constructor with at least package visibility
	}

	/**
	 * Reads id, uuid, body, created time and user id in exactly the order writeToParcel wrote
	 * them.
	 */
	protected JobNote(Parcel in) {
		id = in.readLong();
		uuid = in.readString();
		body = in.readString();
		long createdAt = in.readLong();
		this.createdAt = createdAt == -1 ? null : new Date(createdAt);
		createdByUserId = in.readLong();
	}
}
