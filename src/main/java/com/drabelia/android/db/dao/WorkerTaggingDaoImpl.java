/*
 * Persists WorkerTagging rows with Long primary keys through ORMLite. BaseDaoImpl supplies every
 * operation, and the constructors decide whether the connection and the table mapping are set at
 * construction or later.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.WorkerTagging;

import java.sql.SQLException;

public class WorkerTaggingDaoImpl extends BaseDaoImpl<WorkerTagging, Long> implements WorkerTaggingDao {

	/** Constructor for class WorkerTaggingDaoImpl */
	public WorkerTaggingDaoImpl(Class<WorkerTagging> dataClass) throws SQLException {
		super(dataClass);
	}
	
    /**
     * Supplying connectionSource lets the superclass build and initialize the annotated mapping
     * immediately.
     */
    public WorkerTaggingDaoImpl(final ConnectionSource connectionSource,
                        final Class<WorkerTagging> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

    /**
     * Reads column definitions from tableConfig rather than from WorkerTagging's annotations.
     */
    public WorkerTaggingDaoImpl(final ConnectionSource connectionSource,
    		final DatabaseTableConfig<WorkerTagging> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    
    
}
