package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.HazardUpdate;

/**
 * Maps HazardUpdate rows keyed by Long and declares no methods of its own.
 */
public interface HazardUpdateDao extends Dao<HazardUpdate, Long> {
}
