/*
 * Typed ORMLite DAO contract for Tag records with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Tag;

public interface TagDao extends Dao<Tag, Long> { }
