/*
 * Typed ORMLite DAO contract for StepCompletion records with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.StepCompletion;

public interface StepCompletionDao extends Dao<StepCompletion, Long> {
}
