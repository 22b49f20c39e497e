package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.HazardSignature;

/**
 * Maps HazardSignature rows keyed by String and declares no methods of its own.
 */
public interface HazardSignatureDao extends Dao<HazardSignature, String> {
}
