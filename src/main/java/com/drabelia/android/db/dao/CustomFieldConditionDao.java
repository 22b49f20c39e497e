package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.CustomFieldCondition;

/**
 * Maps CustomFieldCondition rows keyed by String and declares no methods of its own.
 */
public interface CustomFieldConditionDao extends Dao<CustomFieldCondition, String> {
}
