package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Job;

/**
 * Maps Job rows keyed by Long and declares no methods of its own.
 */
public interface JobDao extends Dao<Job, Long> {
}
