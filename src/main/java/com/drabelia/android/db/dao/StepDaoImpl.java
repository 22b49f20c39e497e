/*
 * Reads and writes Step rows keyed by Long through inherited BaseDaoImpl methods. Each of the
 * three constructors delegates directly to its superclass counterpart.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Step;

import java.sql.SQLException;

public class StepDaoImpl extends BaseDaoImpl<Step, Long> implements StepDao {

	/**
	 * Without a connection source the DAO stays uninitialized until one is set.
	 */
	public StepDaoImpl(final Class<Step> dataClass) throws SQLException {
		super(dataClass);
	}

	public StepDaoImpl(final ConnectionSource connectionSource, final Class<Step> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public StepDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Step> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
