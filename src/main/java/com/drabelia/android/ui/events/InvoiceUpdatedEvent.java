/*
 * Event holding an Invoice whose getter reloads the row by its id from the database instead of
 * returning the stored object.
 */
package com.drabelia.android.ui.events;

import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Invoice;

import java.sql.SQLException;

public class InvoiceUpdatedEvent {

    private Invoice invoice;

    public InvoiceUpdatedEvent(Invoice invoice) {
        this.invoice = invoice;
    }

    public Invoice getInvoice() {

        Invoice inv = null;

      // A SQLException is swallowed and leaves inv null, so callers of getInvoice must handle a
      // null invoice.
      try {
          inv = Daos.get(Invoice.class).queryForId(invoice.id);
      } catch (SQLException e) {
      }

        return inv;
    }

}
