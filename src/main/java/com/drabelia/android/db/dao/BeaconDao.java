package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Beacon;

/**
 * Maps Beacon rows keyed by Integer and declares no methods of its own.
 */
public interface BeaconDao extends Dao<Beacon, Long> {
}
