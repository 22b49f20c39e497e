/*
 * Extends ORMLite's base DAO directly for ImageCustomFieldUpdate rows keyed by Long, without a DAO
 * interface of its own.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.ImageCustomFieldUpdate;

import java.sql.SQLException;

public class ImageCustomFieldUpdateDaoImpl extends BaseDaoImpl<ImageCustomFieldUpdate, Long> {

	/**
	 * Starts unbound, so setConnectionSource followed by initialize is required before any query
	 * or write.
	 */
	public ImageCustomFieldUpdateDaoImpl(final Class<ImageCustomFieldUpdate> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes immediately, mapping columns from
	 * ImageCustomFieldUpdate's annotations.
	 */
	public ImageCustomFieldUpdateDaoImpl(final ConnectionSource connectionSource, final Class<ImageCustomFieldUpdate> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Column mapping comes from the given table config rather than annotations.
	 */
	public ImageCustomFieldUpdateDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<ImageCustomFieldUpdate> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

}
