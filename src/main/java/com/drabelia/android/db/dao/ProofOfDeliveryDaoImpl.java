/*
 * Persists ProofOfDelivery records with Long primary keys through ORMLite. All of the behaviour
 * comes from BaseDaoImpl, and each constructor just forwards its arguments to the matching
 * superclass constructor.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.ProofOfDelivery;

import java.sql.SQLException;

public class ProofOfDeliveryDaoImpl extends BaseDaoImpl<ProofOfDelivery, Long> implements ProofOfDeliveryDao {

	public ProofOfDeliveryDaoImpl(final Class<ProofOfDelivery> dataClass) throws SQLException {
		super(dataClass);
	}

	public ProofOfDeliveryDaoImpl(final ConnectionSource connectionSource, final Class<ProofOfDelivery> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Takes the column mapping from tableConfig instead of reading annotations on ProofOfDelivery.
	 */
	public ProofOfDeliveryDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<ProofOfDelivery> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}
    
}
