/*
 * ORMLite DAO for HazardCustomFieldUpdate rows keyed by Long, relying only on the query and update
 * methods it inherits.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.HazardCustomFieldUpdate;

import java.sql.SQLException;

public class HazardCustomFieldUpdateDaoImpl extends BaseDaoImpl<HazardCustomFieldUpdate, Long> implements HazardCustomFieldUpdateDao {

	/**
	 * No connection is bound here, so setConnectionSource followed by initialize is required
	 * before any database call.
	 */
	public HazardCustomFieldUpdateDaoImpl(final Class<HazardCustomFieldUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes immediately, mapping columns from
	 * HazardCustomFieldUpdate's annotations.
	 */
	public HazardCustomFieldUpdateDaoImpl(final ConnectionSource connectionSource, final Class<HazardCustomFieldUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Column mapping comes from the supplied table config instead of annotations.
	 */
	public HazardCustomFieldUpdateDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<HazardCustomFieldUpdate> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

}
