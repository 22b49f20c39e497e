/*
 * Typed ORMLite DAO contract for Worker records with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Worker;

public interface WorkerDao extends Dao<Worker, Long> { }
