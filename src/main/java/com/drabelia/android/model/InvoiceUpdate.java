/*
 * Builds an invoice change for one job that is sent to the server as a body wrapped under the
 * "invoice" key. from fills in the description and tax rate only when asked and starts with an
 * empty line item list for the caller to fill. Line item changes are separate rows, and cleanup
 * deletes them one by one.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.InvoiceUpdateDaoImpl;
import com.drabelia.android.db.dao.LineItemUpdateDao;
import com.drabelia.android.model.wrapper.JsonWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

@DatabaseTable(daoClass = InvoiceUpdateDaoImpl.class, tableName = "invoice_updates")
public class InvoiceUpdate extends AbstractUpdate {
    @DatabaseField public Long job_id;
    @Expose @DatabaseField public String description;
    @Expose @ForeignCollectionField(eager = true) public Collection<LineItemUpdate> line_items_attributes;
    /**
     * Boxed, so a tax rate that was not chosen stays null instead of 0.0.
     */
    @Expose @DatabaseField public Double tax_rate;

    @Override
    public String toString() {
        return String.format("%s [%s]: job_id=%d",
                getClass().getSimpleName(),
                ISO8601Serializer.iso8601Date(getUpdateTime()),
                job_id);
    }

    public Map getUpdateBody() {
        return JsonWrapper.wrap("invoice", this);
    }

    /**
     * The first SQLException is printed and swallowed, and the remaining line item rows are left
     * in place.
     */
    public void cleanup() {
        if (line_items_attributes != null){
            try {
                LineItemUpdateDao lineItemUpdateDao = Daos.get(LineItemUpdate.class);
                for (LineItemUpdate item: line_items_attributes ) {
                    lineItemUpdateDao.delete(item);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For example, with addDescription true and addTaxRate false, description is copied and
     * tax_rate stays null.
     */
    public static InvoiceUpdate from(Invoice invoiceData, Long jobId, boolean addDescription, boolean addTaxRate){

        InvoiceUpdate newUpdate = new InvoiceUpdate();
        newUpdate.job_id = jobId;
        if (addDescription)
            newUpdate.description = invoiceData.description;
        if (addTaxRate)
            newUpdate.tax_rate = invoiceData.tax_rate;
        // A fresh empty list rather than invoiceData's line items; no line item changes are copied
        // here.
        newUpdate.line_items_attributes = new ArrayList<>();

        return newUpdate;
    }
}
