/*
 * ORMLite DAO for HazardUpdate rows keyed by Long, adding nothing to the inherited query and
 * update methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.HazardUpdate;

import java.sql.SQLException;

public class HazardUpdateDaoImpl extends BaseDaoImpl<HazardUpdate, Long> implements HazardUpdateDao {

	/**
	 * No connection is bound here, so setConnectionSource and then initialize must run before any
	 * query.
	 */
	public HazardUpdateDaoImpl(final Class<HazardUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes right away, using HazardUpdate's field annotations.
	 */
	public HazardUpdateDaoImpl(final ConnectionSource connectionSource, final Class<HazardUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Uses the supplied table config for mapping instead of annotations.
	 */
	public HazardUpdateDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<HazardUpdate> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
