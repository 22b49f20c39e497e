package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Pricebook;

/**
 * Maps Pricebook rows keyed by Long and declares no methods of its own.
 */
public interface PricebookDao extends Dao<Pricebook, Long> {
}
