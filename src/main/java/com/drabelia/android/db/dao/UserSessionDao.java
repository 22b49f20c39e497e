/*
 * Typed ORMLite DAO contract for UserSession rows with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.UserSession;

public interface UserSessionDao extends Dao<UserSession, Long> {}
