/*
 * Typed ORMLite DAO contract for WorkerTagging rows with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.WorkerTagging;

public interface WorkerTaggingDao extends Dao<WorkerTagging, Long> {}
