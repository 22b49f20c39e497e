package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.HazardFieldUpdate;

/**
 * Maps HazardFieldUpdate rows keyed by Long and declares no methods of its own.
 */
public interface HazardFieldUpdateDao extends Dao<HazardFieldUpdate, Long> {
}
