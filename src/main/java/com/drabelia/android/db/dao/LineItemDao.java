package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.LineItem;

/**
 * Maps LineItem rows keyed by Long and declares no methods of its own.
 */
public interface LineItemDao extends Dao<LineItem, Long> {
}
