/*
 * Stock ORMLite data access for MessagingThread rows, whose ids are Strings rather than numbers;
 * no query or behaviour is added beyond BaseDaoImpl.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.drabelia.android.model.MessagingThread;

import java.sql.SQLException;

public class MessageThreadDaoImpl extends BaseDaoImpl<MessagingThread, String> {

	public MessageThreadDaoImpl(final Class<MessagingThread> dataClass) throws SQLException {
		super(dataClass);
	}

	public MessageThreadDaoImpl(final ConnectionSource connectionSource, final Class<MessagingThread> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Table name and columns come from the given config instead of the annotations on
	 * MessagingThread.
	 */
	public MessageThreadDaoImpl(final ConnectionSource connectionSource, final DatabaseTableConfig<MessagingThread> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
