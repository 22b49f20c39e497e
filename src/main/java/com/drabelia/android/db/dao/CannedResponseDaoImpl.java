/*
 * ORMLite DAO for CannedResponse rows keyed by Long, relying entirely on inherited query and
 * update methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.CannedResponse;

import java.sql.SQLException;

public class CannedResponseDaoImpl extends BaseDaoImpl<CannedResponse, Long> implements CannedResponseDao {

	/**
	 * Leaves the connection unset, so setConnectionSource and then initialize must run before any
	 * database call.
	 */
	public CannedResponseDaoImpl(final Class<CannedResponse> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes immediately, mapping columns from CannedResponse's
	 * annotations.
	 */
	public CannedResponseDaoImpl(final ConnectionSource connectionSource, final Class<CannedResponse> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Uses the given table config for column mapping in place of annotations.
	 */
	public CannedResponseDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<CannedResponse> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
