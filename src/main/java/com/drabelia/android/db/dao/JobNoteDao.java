package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.JobNote;

/**
 * Maps JobNote rows keyed by String and declares no methods of its own.
 */
public interface JobNoteDao extends Dao<JobNote, String> {
}
