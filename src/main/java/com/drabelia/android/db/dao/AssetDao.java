package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Asset;

/**
 * Maps Asset rows keyed by Long and declares no methods of its own.
 */
public interface AssetDao extends Dao<Asset, Long> {
}
