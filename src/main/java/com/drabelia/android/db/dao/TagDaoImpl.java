/*
 * Persists Tag records keyed by Long via ORMLite; all data access is inherited from BaseDaoImpl.
 * The constructors differ only in what they hand to the superclass.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.Tag;

import java.sql.SQLException;

public class TagDaoImpl extends BaseDaoImpl<Tag, Long> implements TagDao {

    /**
     * Leaves the DAO unbound; set a connection source and call initialize before use.
     */
    public TagDaoImpl(final Class<Tag> dataClass) throws SQLException {
            super(dataClass);
    }

    public TagDaoImpl(final ConnectionSource connectionSource, final Class<Tag> dataClass)
                    throws SQLException {
            super(connectionSource, dataClass);
    }

    public TagDaoImpl(final ConnectionSource connectionSource,
                    final DatabaseTableConfig<Tag> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
    }
    
}
