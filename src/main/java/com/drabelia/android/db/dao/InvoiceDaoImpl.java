/*
 * ORMLite DAO for Invoice rows keyed by Long, adding nothing to the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Invoice;

import java.sql.SQLException;

public class InvoiceDaoImpl extends BaseDaoImpl<Invoice, Long> implements InvoiceDao {

	/**
	 * Leaves the connection unset, so setConnectionSource and then initialize must run before any
	 * database call.
	 */
	public InvoiceDaoImpl(final Class<Invoice> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, reading Invoice's field annotations.
	 */
	public InvoiceDaoImpl(final ConnectionSource connectionSource, final Class<Invoice> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Maps columns from the supplied table config, not annotations.
	 */
	public InvoiceDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Invoice> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
