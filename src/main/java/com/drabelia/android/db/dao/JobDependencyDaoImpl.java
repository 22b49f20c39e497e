/*
 * ORMLite DAO for JobDependency rows whose id is a String, so queryForId and deleteById take
 * String keys.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.JobDependency;

import java.sql.SQLException;

public class JobDependencyDaoImpl extends BaseDaoImpl<JobDependency, String> implements JobDependencyDao {

	/**
	 * Leaves the connection unset, so setConnectionSource and initialize must both run before any
	 * database call.
	 */
	public JobDependencyDaoImpl(final Class<JobDependency> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes immediately, mapping columns from JobDependency's
	 * annotations.
	 */
	public JobDependencyDaoImpl(final ConnectionSource connectionSource, final Class<JobDependency> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Column mapping comes from the given table config rather than annotations.
	 */
	public JobDependencyDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<JobDependency> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
