/*
 * ORMLite DAO for JobNote rows whose id is a String, adding nothing to the inherited methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.JobNote;

import java.sql.SQLException;

public class JobNoteDaoImpl extends BaseDaoImpl<JobNote, String> implements JobNoteDao {

	/**
	 * No connection is bound here, so setConnectionSource followed by initialize must run before
	 * any query.
	 */
	public JobNoteDaoImpl(final Class<JobNote> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, reading JobNote's field annotations.
	 */
	public JobNoteDaoImpl(final ConnectionSource connectionSource, final Class<JobNote> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Maps columns from the supplied table config instead of annotations.
	 */
	public JobNoteDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<JobNote> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
