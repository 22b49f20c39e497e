/*
 * Stock ORMLite data access for Partner rows keyed by Long, adding nothing to BaseDaoImpl beyond
 * the constructors it needs.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Partner;

import java.sql.SQLException;

public class PartnerDaoImpl extends BaseDaoImpl<Partner, Long> {

	/**
	 * Created unconnected; a connection source must be set and the DAO initialized before any
	 * call.
	 */
	public PartnerDaoImpl(final Class<Partner> dataClass) throws SQLException {
		super(dataClass);
	}

	public PartnerDaoImpl(final ConnectionSource connectionSource, final Class<Partner> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public PartnerDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<Partner> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
