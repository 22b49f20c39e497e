/*
 * ORMLite DAO for Job rows keyed by Long, adding nothing to the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Job;

import java.sql.SQLException;

public class JobDaoImpl extends BaseDaoImpl<Job, Long> implements JobDao {

	/**
	 * Starts without a connection, so setConnectionSource and then initialize must run before any
	 * query.
	 */
	public JobDaoImpl(final Class<Job> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, reading Job's field annotations.
	 */
	public JobDaoImpl(final ConnectionSource connectionSource, final Class<Job> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Uses the supplied table config for mapping instead of annotations.
	 */
	public JobDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Job> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
