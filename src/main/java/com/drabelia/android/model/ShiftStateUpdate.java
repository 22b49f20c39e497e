/*
 * Records a request to turn a shift on or off, with the device's start and end times, as an
 * AbstractUpdate whose fields ORMLite can store and Gson can send.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class ShiftStateUpdate extends AbstractUpdate {
	
	public static final String SHIFT_ACTION_ON = "on";
	public static final String SHIFT_ACTION_OFF = "off";
	
	@Expose
	@DatabaseField
	private String action;
	
	/**
	 * Sent as device_time_start_at and stored as epoch milliseconds rather than as a date string.
	 */
	@Expose
	@SerializedName("device_time_start_at")
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date start_at;

    @Expose
    @SerializedName("device_time_end_at")
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date end_at;
	
	public ShiftStateUpdate() {
	}
	
	/**
	 * Stamps start_at with the current device time and leaves end_at null.
	 */
	public ShiftStateUpdate(String action) {
		this.action = action;
		start_at = new Date();
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	@Override
    public String toString() {
    	return String.format("ShiftStateUpdate: action=%s start_at=%s",
    			action, start_at);
    }
}
