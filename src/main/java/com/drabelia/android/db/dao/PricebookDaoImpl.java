/*
 * Stock ORMLite data access for Pricebook rows keyed by Long, offered through the PricebookDao
 * interface so callers can hold that type; all behaviour comes from BaseDaoImpl.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Pricebook;

import java.sql.SQLException;

public class PricebookDaoImpl extends BaseDaoImpl<Pricebook, Long> implements PricebookDao {

	public PricebookDaoImpl(final Class<Pricebook> dataClass) throws SQLException {
		super(dataClass);
	}

	public PricebookDaoImpl(final ConnectionSource connectionSource, final Class<Pricebook> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * The config supplies the table mapping instead of the Pricebook annotations.
	 */
	public PricebookDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Pricebook> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
