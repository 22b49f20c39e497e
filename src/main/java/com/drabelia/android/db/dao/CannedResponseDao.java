package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.CannedResponse;

/**
 * Maps CannedResponse rows keyed by Long and declares no methods of its own.
 */
public interface CannedResponseDao extends Dao<CannedResponse, Long> {
}
