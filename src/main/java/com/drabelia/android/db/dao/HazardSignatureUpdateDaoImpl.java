/*
 * Extends ORMLite's base DAO directly for HazardSignatureUpdate rows keyed by Long, without a DAO
 * interface of its own.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.HazardSignatureUpdate;

import java.sql.SQLException;

public class HazardSignatureUpdateDaoImpl extends BaseDaoImpl<HazardSignatureUpdate, Long> {

	/**
	 * Leaves the connection unset, so setConnectionSource and initialize must both run before the
	 * DAO is usable.
	 */
	public HazardSignatureUpdateDaoImpl(final Class<HazardSignatureUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, mapping columns from HazardSignatureUpdate's
	 * annotations.
	 */
	public HazardSignatureUpdateDaoImpl(final ConnectionSource connectionSource, final Class<HazardSignatureUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Takes column mapping from the given table config, not annotations.
	 */
	public HazardSignatureUpdateDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<HazardSignatureUpdate> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

}
