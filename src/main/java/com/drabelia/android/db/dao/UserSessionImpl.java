/*
 * Implements UserSessionDao for UserSession rows keyed by Long using ORMLite's BaseDaoImpl. Each
 * constructor hands its arguments straight to the superclass, which does all of the querying and
 * persistence.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.UserSession;

import java.sql.SQLException;

public class UserSessionImpl extends BaseDaoImpl<UserSession, Long> implements UserSessionDao {

    public UserSessionImpl(final Class<UserSession> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binding the connection source here lets the superclass initialize the mapping at once.
     */
    public UserSessionImpl(final ConnectionSource connectionSource,
                                  final Class<UserSession> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public UserSessionImpl(final ConnectionSource connectionSource,
                           final DatabaseTableConfig<UserSession> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
