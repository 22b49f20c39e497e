package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.CustomField;

/**
 * Maps CustomField rows keyed by Long and declares no methods of its own.
 */
public interface CustomFieldDao extends Dao<CustomField, Long> {
}
