package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.HazardField;

/**
 * Maps HazardField rows keyed by String and declares no methods of its own.
 */
public interface HazardFieldDao extends Dao<HazardField, String> {
}
