package com.drabelia.android.db.dao;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.model.Invoice;

/**
 * Maps Invoice rows keyed by Long and declares no methods of its own.
 */
public interface InvoiceDao extends Dao<Invoice, Long> {
}
