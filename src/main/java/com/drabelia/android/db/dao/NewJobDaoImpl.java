/*
 * Stock ORMLite data access for NewJob rows keyed by Long, with every operation inherited
 * unchanged from BaseDaoImpl.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.NewJob;

import java.sql.SQLException;

public class NewJobDaoImpl extends BaseDaoImpl<NewJob, Long> {

	public NewJobDaoImpl(final Class<NewJob> dataClass) throws SQLException {
		super(dataClass);
	}

	public NewJobDaoImpl(final ConnectionSource connectionSource, final Class<NewJob> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * The passed config sets the table and field mapping in place of the annotations on NewJob.
	 */
	public NewJobDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<NewJob> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
