/*
 * ORMLite DAO for Customer rows keyed by Long, adding nothing to the inherited methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Customer;

import java.sql.SQLException;

public class CustomerDaoImpl extends BaseDaoImpl<Customer, Long> implements CustomerDao {

	/**
	 * No connection is bound, so setConnectionSource and then initialize must run before any
	 * database call.
	 */
	public CustomerDaoImpl(final Class<Customer> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes immediately, reading Customer's field annotations.
	 */
	public CustomerDaoImpl(final ConnectionSource connectionSource, final Class<Customer> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Column mapping comes from the given table config, not annotations.
	 */
	public CustomerDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Customer> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
