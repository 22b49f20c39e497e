package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Customer;

/**
 * Maps Customer rows keyed by Long and declares no methods of its own.
 */
public interface CustomerDao extends Dao<Customer, Long> {
}
