/*
 * ORMLite DAO for HazardFieldUpdate rows keyed by Long, adding no behaviour beyond the inherited
 * methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.HazardFieldUpdate;

import java.sql.SQLException;

public class HazardFieldUpdateDaoImpl extends BaseDaoImpl<HazardFieldUpdate, Long> implements HazardFieldUpdateDao {

	/**
	 * No connection is bound, so setConnectionSource followed by initialize must run before any
	 * query or write.
	 */
	public HazardFieldUpdateDaoImpl(final Class<HazardFieldUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, mapping columns from HazardFieldUpdate's
	 * annotations.
	 */
	public HazardFieldUpdateDaoImpl(final ConnectionSource connectionSource, final Class<HazardFieldUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Column mapping comes from the given table config rather than annotations.
	 */
	public HazardFieldUpdateDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<HazardFieldUpdate> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

}
