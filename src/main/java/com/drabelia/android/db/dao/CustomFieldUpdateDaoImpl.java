/*
 * Extends ORMLite's base DAO directly for CustomFieldUpdate rows keyed by Long, without a DAO
 * interface of its own.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.CustomFieldUpdate;

import java.sql.SQLException;

public class CustomFieldUpdateDaoImpl extends BaseDaoImpl<CustomFieldUpdate, Long> {

	/**
	 * Leaves the connection unset, so setConnectionSource and then initialize must be called
	 * before use.
	 */
	public CustomFieldUpdateDaoImpl(final Class<CustomFieldUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, mapping columns from CustomFieldUpdate's
	 * annotations.
	 */
	public CustomFieldUpdateDaoImpl(final ConnectionSource connectionSource, final Class<CustomFieldUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Takes column mapping from the supplied table config instead of annotations.
	 */
	public CustomFieldUpdateDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<CustomFieldUpdate> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

}
