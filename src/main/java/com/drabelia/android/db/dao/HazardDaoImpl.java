/*
 * ORMLite DAO for Hazard rows whose id is a String, adding nothing to the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Hazard;

import java.sql.SQLException;

public class HazardDaoImpl extends BaseDaoImpl<Hazard, String> implements HazardDao {

	/**
	 * Starts unbound, so setConnectionSource and then initialize must be called before any query.
	 */
	public HazardDaoImpl(final Class<Hazard> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, reading Hazard's field annotations.
	 */
	public HazardDaoImpl(final ConnectionSource connectionSource, final Class<Hazard> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Takes mapping from the given table config, not annotations.
	 */
	public HazardDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Hazard> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
