package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.HazardCustomFieldUpdate;

/**
 * Maps HazardCustomFieldUpdate rows keyed by Long and declares no methods of its own.
 */
public interface HazardCustomFieldUpdateDao extends Dao<HazardCustomFieldUpdate, Long> {
}
