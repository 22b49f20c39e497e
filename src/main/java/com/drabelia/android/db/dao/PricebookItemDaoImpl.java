/*
 * ORMLite data access object for PricebookItem rows keyed by Long. Every query, insert, update and
 * delete is inherited from BaseDaoImpl, so the three constructors differ only in how the
 * connection and the table mapping are supplied.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.PricebookItem;

import java.sql.SQLException;

public class PricebookItemDaoImpl extends BaseDaoImpl<PricebookItem, Long> implements PricebookItemDao {

    /**
     * No connection source is given here, so setConnectionSource and then initialize must be
     * called before any query runs.
     */
    public PricebookItemDaoImpl(final Class<PricebookItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PricebookItemDaoImpl(final ConnectionSource connectionSource, final Class<PricebookItem> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public PricebookItemDaoImpl(final ConnectionSource connectionSource,
                                final DatabaseTableConfig<PricebookItem> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
