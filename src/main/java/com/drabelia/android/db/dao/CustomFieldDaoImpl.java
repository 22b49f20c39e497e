/*
 * ORMLite DAO for CustomField rows keyed by Long, adding no behaviour beyond the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.CustomField;

import java.sql.SQLException;

public class CustomFieldDaoImpl extends BaseDaoImpl<CustomField, Long> implements CustomFieldDao {

	/**
	 * Starts unbound, so setConnectionSource followed by initialize is required before any query
	 * or write.
	 */
	public CustomFieldDaoImpl(final Class<CustomField> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes right away, using CustomField's field annotations.
	 */
	public CustomFieldDaoImpl(final ConnectionSource connectionSource, final Class<CustomField> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Reads column mapping from the given table config rather than annotations.
	 */
	public CustomFieldDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<CustomField> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
