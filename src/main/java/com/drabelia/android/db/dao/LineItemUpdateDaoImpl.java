/*
 * Gives LineItemUpdate rows, keyed by Long, the stock ORMLite data access through BaseDaoImpl,
 * exposed under the LineItemUpdateDao interface; every constructor only passes its arguments up.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.LineItemUpdate;

import java.sql.SQLException;

public class LineItemUpdateDaoImpl extends BaseDaoImpl<LineItemUpdate, Long> implements LineItemUpdateDao {

	/**
	 * Without a connection source the DAO must be given one and initialized before any query.
	 */
	public LineItemUpdateDaoImpl(final Class<LineItemUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	public LineItemUpdateDaoImpl(final ConnectionSource connectionSource, final Class<LineItemUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public LineItemUpdateDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<LineItemUpdate> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
