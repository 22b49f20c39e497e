package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.JobDependency;

/**
 * Maps JobDependency rows keyed by String and declares no methods of its own.
 */
public interface JobDependencyDao extends Dao<JobDependency, String> {
}
