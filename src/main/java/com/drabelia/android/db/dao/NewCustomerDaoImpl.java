/*
 * Stock ORMLite data access for NewCustomer rows keyed by Long; the constructors pass through to
 * BaseDaoImpl and nothing else is overridden.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.NewCustomer;

import java.sql.SQLException;

public class NewCustomerDaoImpl extends BaseDaoImpl<NewCustomer, Long> {

	/**
	 * Holds no connection yet: one must be set and the DAO initialized before it is used.
	 */
	public NewCustomerDaoImpl(final Class<NewCustomer> dataClass) throws SQLException {
		super(dataClass);
	}

	public NewCustomerDaoImpl(final ConnectionSource connectionSource, final Class<NewCustomer> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public NewCustomerDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<NewCustomer> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
