/*
 * ORMLite DAO for Asset rows keyed by Long, adding nothing to the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Asset;

import java.sql.SQLException;

public class AssetDaoImpl extends BaseDaoImpl<Asset, Long> implements AssetDao {

	/**
	 * No connection is bound yet, so setConnectionSource and then initialize must run before any
	 * query.
	 */
	public AssetDaoImpl(final Class<Asset> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes right away, mapping columns from Asset's annotations.
	 */
	public AssetDaoImpl(final ConnectionSource connectionSource, final Class<Asset> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Column mapping comes from the given table config, not annotations.
	 */
	public AssetDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Asset> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
