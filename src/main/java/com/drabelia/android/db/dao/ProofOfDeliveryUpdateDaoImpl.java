/*
 * Stores and loads ProofOfDeliveryUpdate rows, keyed by Long, through ORMLite's BaseDaoImpl with
 * no added methods. Callers choose a constructor according to whether the connection and the table
 * mapping are ready when the object is built.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.ProofOfDeliveryUpdate;

import java.sql.SQLException;

public class ProofOfDeliveryUpdateDaoImpl extends BaseDaoImpl<ProofOfDeliveryUpdate, Long> implements ProofOfDeliveryUpdateDao {

    /**
     * Builds an unbound DAO; setConnectionSource and initialize must follow before use.
     */
    public ProofOfDeliveryUpdateDaoImpl(final Class<ProofOfDeliveryUpdate> dataClass) throws SQLException {
            super(dataClass);
    }

    public ProofOfDeliveryUpdateDaoImpl(final ConnectionSource connectionSource, final Class<ProofOfDeliveryUpdate> dataClass)
                    throws SQLException {
            super(connectionSource, dataClass);
    }

    /**
     * Uses an explicit table configuration, so the mapping does not depend on annotations.
     */
    public ProofOfDeliveryUpdateDaoImpl(final ConnectionSource connectionSource,
                    final DatabaseTableConfig<ProofOfDeliveryUpdate> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
    }
}
