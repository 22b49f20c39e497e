/*
 * Stores MessagingMessage rows keyed by Long through ORMLite, under a DAO type of its own. Nothing
 * is overridden, so reads and writes follow MessagingMessage's mapping exactly as BaseDaoImpl
 * builds it.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.MessagingMessage;

import java.sql.SQLException;

public class UnsyncedChatMessageDaoImpl extends BaseDaoImpl<MessagingMessage, Long> implements UnsyncedChatMessageDao {

    /**
     * No connection source is set here, so initialize must run after setConnectionSource before
     * any query.
     */
    public UnsyncedChatMessageDaoImpl(final Class<MessagingMessage> dataClass) throws SQLException {
            super(dataClass);
    }

    public UnsyncedChatMessageDaoImpl(final ConnectionSource connectionSource, final Class<MessagingMessage> dataClass)
                    throws SQLException {
            super(connectionSource, dataClass);
    }

    /**
     * Uses tableConfig for the column mapping instead of class annotations.
     */
    public UnsyncedChatMessageDaoImpl(final ConnectionSource connectionSource,
                    final DatabaseTableConfig<MessagingMessage> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
    }
    
}
