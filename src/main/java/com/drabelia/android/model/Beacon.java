/*
 * One device location sample kept in the ORMLite "beacons" table through BeaconDaoImpl. Only
 * @Expose fields go to the server.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.BeaconDaoImpl;

import java.util.Date;

@DatabaseTable(tableName = "beacons", daoClass = BeaconDaoImpl.class)
public class Beacon
{
	@DatabaseField(generatedId = true) public int local_id;
	@Expose @DatabaseField public double lat;
	@Expose @DatabaseField public double lng;
	@Expose @DatabaseField public double gps_accuracy;
	/**
	 * DATE_LONG stores the Date as epoch milliseconds.
	 */
	@Expose @DatabaseField(dataType = DataType.DATE_LONG) public Date effective_at;
	@Expose @DatabaseField public double speed;
	@Expose @DatabaseField public double heading;
	@Expose @DatabaseField public double altitude;
	@Expose @DatabaseField public double device_battery_level;

	/**
	 * Not exposed, so it is local only; it holds when the sample was sent.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG) public Date sent;
}
