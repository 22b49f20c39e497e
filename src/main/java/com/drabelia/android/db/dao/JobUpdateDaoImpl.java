/*
 * Extends ORMLite's base DAO directly for JobUpdate rows keyed by Long, with no DAO interface of
 * its own.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.JobUpdate;

import java.sql.SQLException;

public class JobUpdateDaoImpl extends BaseDaoImpl<JobUpdate, Long> {

	/**
	 * Leaves the connection unset, so setConnectionSource and initialize must run before the DAO
	 * is used.
	 */
	public JobUpdateDaoImpl(final Class<JobUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, reading JobUpdate's field annotations.
	 */
	public JobUpdateDaoImpl(final ConnectionSource connectionSource, final Class<JobUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Uses the supplied table config for column mapping instead of annotations.
	 */
	public JobUpdateDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<JobUpdate> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
