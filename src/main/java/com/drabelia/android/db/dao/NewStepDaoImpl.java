/*
 * Stock ORMLite data access for NewStep rows keyed by Long; all three constructors defer to
 * BaseDaoImpl.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.NewStep;

import java.sql.SQLException;

public class NewStepDaoImpl extends BaseDaoImpl<NewStep, Long> {

	public NewStepDaoImpl(final Class<NewStep> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Reads the table mapping from the NewStep annotations and can be used straight away on that
	 * connection source.
	 */
	public NewStepDaoImpl(final ConnectionSource connectionSource, final Class<NewStep> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public NewStepDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<NewStep> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
