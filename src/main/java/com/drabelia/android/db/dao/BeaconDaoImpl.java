/*
 * ORMLite DAO for Beacon rows keyed by Long, adding nothing to the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Beacon;

import java.sql.SQLException;

public class BeaconDaoImpl extends BaseDaoImpl<Beacon, Long> implements BeaconDao {

	/**
	 * Starts without a connection, so setConnectionSource and initialize must be called before it
	 * is used.
	 */
	public BeaconDaoImpl(final Class<Beacon> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, reading Beacon's field annotations.
	 */
	public BeaconDaoImpl(final ConnectionSource connectionSource, final Class<Beacon> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Maps columns from the supplied table config rather than annotations.
	 */
	public BeaconDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Beacon> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
