/*
 * ORMLite DAO for Group rows keyed by Long, adding nothing to the base class.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Group;

import java.sql.SQLException;

public class GroupDaoImpl extends BaseDaoImpl<Group, Long> implements GroupDao {

	/**
	 * Leaves the connection unset, so setConnectionSource and then initialize must run before any
	 * query.
	 */
	public GroupDaoImpl(final Class<Group> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes right away, using Group's field annotations.
	 */
	public GroupDaoImpl(final ConnectionSource connectionSource, final Class<Group> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Maps columns from the given table config rather than annotations.
	 */
	public GroupDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Group> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
