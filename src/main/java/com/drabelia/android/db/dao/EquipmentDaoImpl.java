/*
 * ORMLite DAO for Equipment rows keyed by Long, adding nothing to the inherited methods.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Equipment;

import java.sql.SQLException;

public class EquipmentDaoImpl extends BaseDaoImpl<Equipment, Long> implements EquipmentDao {

	/**
	 * Starts without a connection, so setConnectionSource and initialize must be called before it
	 * is used.
	 */
	public EquipmentDaoImpl(final Class<Equipment> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the connection and initializes at once, mapping columns from Equipment's annotations.
	 */
	public EquipmentDaoImpl(final ConnectionSource connectionSource, final Class<Equipment> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Uses the supplied table config for mapping instead of annotations.
	 */
	public EquipmentDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Equipment> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
