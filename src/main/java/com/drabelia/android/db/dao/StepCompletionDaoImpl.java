/*
 * ORMLite DAO for StepCompletion records keyed by Long. CRUD and query building are inherited
 * unchanged from BaseDaoImpl, and the constructors only pass through the connection source, the
 * entity class or a table config.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.StepCompletion;

import java.sql.SQLException;

public class StepCompletionDaoImpl extends BaseDaoImpl<StepCompletion, Long> implements StepCompletionDao {

    public StepCompletionDaoImpl(final Class<StepCompletion> dataClass) throws SQLException {
            super(dataClass);
    }

    /**
     * Binds to connectionSource and initializes the mapping at construction, so the DAO is usable
     * on return.
     */
    public StepCompletionDaoImpl(final ConnectionSource connectionSource, final Class<StepCompletion> dataClass)
                    throws SQLException {
            super(connectionSource, dataClass);
    }

    public StepCompletionDaoImpl(final ConnectionSource connectionSource,
                    final DatabaseTableConfig<StepCompletion> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
    }
}
