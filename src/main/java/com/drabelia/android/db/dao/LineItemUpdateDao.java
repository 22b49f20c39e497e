package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.LineItemUpdate;

/**
 * Maps LineItemUpdate rows keyed by Long and declares no methods of its own.
 */
public interface LineItemUpdateDao extends Dao<LineItemUpdate, Long> {
}
