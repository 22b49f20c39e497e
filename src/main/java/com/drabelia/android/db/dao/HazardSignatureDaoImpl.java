/*
 * ORMLite DAO for HazardSignature rows whose id is a String, relying entirely on the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.HazardSignature;

import java.sql.SQLException;

public class HazardSignatureDaoImpl extends BaseDaoImpl<HazardSignature, String> implements HazardSignatureDao {

	/**
	 * Starts without a connection, so setConnectionSource and then initialize must be called
	 * before any database call.
	 */
	public HazardSignatureDaoImpl(final Class<HazardSignature> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes immediately, reading HazardSignature's field
	 * annotations.
	 */
	public HazardSignatureDaoImpl(final ConnectionSource connectionSource, final Class<HazardSignature> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Maps columns from the supplied table config instead of annotations.
	 */
	public HazardSignatureDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<HazardSignature> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
