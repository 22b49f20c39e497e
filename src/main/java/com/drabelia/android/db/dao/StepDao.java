/*
 * Typed ORMLite DAO contract for Step records with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Step;

public interface StepDao extends Dao<Step, Long> {
}
