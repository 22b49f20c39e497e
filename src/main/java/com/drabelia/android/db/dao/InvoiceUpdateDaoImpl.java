/*
 * Extends ORMLite's base DAO directly for InvoiceUpdate rows keyed by Long, with no DAO interface
 * of its own.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.InvoiceUpdate;

import java.sql.SQLException;

public class InvoiceUpdateDaoImpl extends BaseDaoImpl<InvoiceUpdate, Long> {

	/**
	 * No connection is bound, so setConnectionSource and initialize must be called before the DAO
	 * is used.
	 */
	public InvoiceUpdateDaoImpl(final Class<InvoiceUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes right away, mapping columns from InvoiceUpdate's
	 * annotations.
	 */
	public InvoiceUpdateDaoImpl(final ConnectionSource connectionSource, final Class<InvoiceUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Takes column mapping from the given table config instead of annotations.
	 */
	public InvoiceUpdateDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<InvoiceUpdate> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
