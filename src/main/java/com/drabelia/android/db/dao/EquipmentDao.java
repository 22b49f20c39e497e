package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Equipment;

/**
 * Maps Equipment rows keyed by Long and declares no methods of its own.
 */
public interface EquipmentDao extends Dao<Equipment, Long> {
}
