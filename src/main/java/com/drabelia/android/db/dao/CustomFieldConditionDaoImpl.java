/*
 * ORMLite DAO for CustomFieldCondition rows whose id is a String, so queryForId and deleteById
 * take String keys.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.CustomFieldCondition;

import java.sql.SQLException;

public class CustomFieldConditionDaoImpl extends BaseDaoImpl<CustomFieldCondition, String> implements CustomFieldConditionDao {

	/**
	 * No connection is bound here, so setConnectionSource and initialize must both run before the
	 * DAO is usable.
	 */
	public CustomFieldConditionDaoImpl(final Class<CustomFieldCondition> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, mapping columns from CustomFieldCondition's
	 * annotations.
	 */
	public CustomFieldConditionDaoImpl(final ConnectionSource connectionSource, final Class<CustomFieldCondition> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Mapping comes from the supplied table config instead of annotations.
	 */
	public CustomFieldConditionDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<CustomFieldCondition> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

}
