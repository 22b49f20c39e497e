/*
 * ORMLite DAO for LineItem rows keyed by Long, relying entirely on the inherited query and update
 * methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.LineItem;

import java.sql.SQLException;

public class LineItemDaoImpl extends BaseDaoImpl<LineItem, Long> implements LineItemDao {

	/**
	 * No connection is bound, so setConnectionSource and then initialize must run before any
	 * database call.
	 */
	public LineItemDaoImpl(final Class<LineItem> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes immediately, mapping columns from LineItem's
	 * annotations.
	 */
	public LineItemDaoImpl(final ConnectionSource connectionSource, final Class<LineItem> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Column mapping comes from the given table config rather than annotations.
	 */
	public LineItemDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<LineItem> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
