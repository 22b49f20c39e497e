/*
 * Event wrapping the InvoiceUpdate passed at construction and returning that same reference;
 * nothing is copied or checked, so a null passes through.
 */
package com.drabelia.android.ui.events;

import com.drabelia.android.model.InvoiceUpdate;

public class InvoiceNotUpdatedEvent {

    private InvoiceUpdate invoiceUpdate;

    public InvoiceNotUpdatedEvent(InvoiceUpdate invoiceUpdate) {
        this.invoiceUpdate = invoiceUpdate;
    }

    public InvoiceUpdate getInvoiceUpdate() {
        return invoiceUpdate;
    }

}
