package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Group;

/**
 * Maps Group rows keyed by Long and declares no methods of its own.
 */
public interface GroupDao extends Dao<Group, Long> {
}
