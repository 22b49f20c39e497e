/*
 * Stock ORMLite data access for MessagingContact rows keyed by Long; it adds nothing to
 * BaseDaoImpl, so its query, create and update behaviour is the library's.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.MessagingContact;

import java.sql.SQLException;

public class MessagingContactDaoImpl extends BaseDaoImpl<MessagingContact, Long> {

	public MessagingContactDaoImpl(final Class<MessagingContact> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * This is the form ORMLite's DaoManager looks for when it builds a DAO named as a daoClass.
	 */
	public MessagingContactDaoImpl(final ConnectionSource connectionSource, final Class<MessagingContact> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public MessagingContactDaoImpl(final ConnectionSource connectionSource,
			final DatabaseTableConfig<MessagingContact> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

}
