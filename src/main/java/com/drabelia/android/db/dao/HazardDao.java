package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Hazard;

/**
 * Maps Hazard rows keyed by String and declares no methods of its own.
 */
public interface HazardDao extends Dao<Hazard, String> {
}
