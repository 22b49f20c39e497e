/*
 * Typed ORMLite DAO contract for ProofOfDeliveryUpdate rows with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.ProofOfDeliveryUpdate;

public interface ProofOfDeliveryUpdateDao extends Dao<ProofOfDeliveryUpdate, Long> {}
