/*
 * ORMLite DAO for SyncActivityEntry rows keyed by Long. It adds nothing to BaseDaoImpl, so every
 * operation uses the entity's mapping as set up by whichever constructor is used.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.SyncActivityEntry;

import java.sql.SQLException;

public class SyncActivityEntryDaoImpl extends BaseDaoImpl<SyncActivityEntry, Long> 
	implements SyncActivityEntryDao {

	/** Constructor for class SyncActivityEntryDaoImpl */
	public SyncActivityEntryDaoImpl(Class<SyncActivityEntry> dataClass) throws SQLException {
		super(dataClass);
	}
	
    /**
     * With a connection source supplied, the superclass reads the annotated mapping and
     * initializes immediately, which can raise SQLException.
     */
    public SyncActivityEntryDaoImpl(final ConnectionSource connectionSource,
                        final Class<SyncActivityEntry> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

    /**
     * The mapping comes from tableConfig rather than from class annotations.
     */
    public SyncActivityEntryDaoImpl(final ConnectionSource connectionSource,
    		final DatabaseTableConfig<SyncActivityEntry> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
