/*
 * Extends ORMLite's base DAO directly for JobNoteUpdate rows keyed by Long, without a DAO
 * interface of its own.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.JobNoteUpdate;

import java.sql.SQLException;

public class JobNoteUpdateDaoImpl extends BaseDaoImpl<JobNoteUpdate, Long> {

	/**
	 * Starts unbound, so setConnectionSource and then initialize must be called before any query
	 * or write.
	 */
	public JobNoteUpdateDaoImpl(final Class<JobNoteUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes right away, mapping columns from JobNoteUpdate's
	 * annotations.
	 */
	public JobNoteUpdateDaoImpl(final ConnectionSource connectionSource, final Class<JobNoteUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Takes column mapping from the given table config, not annotations.
	 */
	public JobNoteUpdateDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<JobNoteUpdate> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
