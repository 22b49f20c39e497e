package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.PricebookItem;

/**
 * Maps PricebookItem rows keyed by Long and declares no methods of its own.
 */
public interface PricebookItemDao extends Dao<PricebookItem, Long> {
}
