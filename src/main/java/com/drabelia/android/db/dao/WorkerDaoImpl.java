/*
 * ORMLite DAO for Worker records keyed by Long. Data access is entirely inherited, and the
 * constructors only choose how the mapping and connection reach BaseDaoImpl.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Worker;

import java.sql.SQLException;

public class WorkerDaoImpl extends BaseDaoImpl<Worker, Long> implements WorkerDao {

	/**
	 * Creates an unbound DAO; setConnectionSource and initialize are required before use.
	 */
	public WorkerDaoImpl(Class<Worker> dataClass) throws SQLException {
		super(dataClass);
	}
	
    public WorkerDaoImpl(final ConnectionSource connectionSource, final Class<Worker> dataClass)
                 throws SQLException {
            super(connectionSource, dataClass);
    }

    public WorkerDaoImpl(final ConnectionSource connectionSource,
                    final DatabaseTableConfig<Worker> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
    }

}
