/*
 * Typed ORMLite DAO contract for ProofOfDelivery records with Long ids.
 */
package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.ProofOfDelivery;

public interface ProofOfDeliveryDao extends Dao<ProofOfDelivery, Long> {
}
