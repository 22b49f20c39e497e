/*
 * ORMLite DAO contract over MessagingMessage rows with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.MessagingMessage;

public interface UnsyncedChatMessageDao extends Dao<MessagingMessage, Long> {}
