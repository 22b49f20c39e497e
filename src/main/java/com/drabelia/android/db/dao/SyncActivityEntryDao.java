/*
 * Typed ORMLite DAO contract for SyncActivityEntry rows with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.SyncActivityEntry;

public interface SyncActivityEntryDao extends Dao<SyncActivityEntry, Long> {}
