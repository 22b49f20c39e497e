/*
 * ORMLite DAO for HazardField rows whose id is a String, so lookups by id take String keys.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.HazardField;

import java.sql.SQLException;

public class HazardFieldDaoImpl extends BaseDaoImpl<HazardField, String> implements HazardFieldDao {

	/**
	 * Leaves the connection unset, so setConnectionSource and initialize must run before the DAO
	 * is used.
	 */
	public HazardFieldDaoImpl(final Class<HazardField> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes right away, mapping columns from HazardField's
	 * annotations.
	 */
	public HazardFieldDaoImpl(final ConnectionSource connectionSource, final Class<HazardField> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Uses the supplied table config for column mapping in place of annotations.
	 */
	public HazardFieldDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<HazardField> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
