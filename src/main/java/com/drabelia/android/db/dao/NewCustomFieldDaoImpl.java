/*
 * Stock ORMLite data access for NewCustomField rows keyed by Long, built on BaseDaoImpl with no
 * added methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.NewCustomField;

import java.sql.SQLException;

public class NewCustomFieldDaoImpl extends BaseDaoImpl<NewCustomField, Long> {

	public NewCustomFieldDaoImpl(final Class<NewCustomField> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * With a connection source given, the table mapping is read from the class annotations and the
	 * DAO is ready at once.
	 */
	public NewCustomFieldDaoImpl(final ConnectionSource connectionSource, final Class<NewCustomField> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public NewCustomFieldDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<NewCustomField> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
