/*
 * Stores an invoice locally in the invoices table and keeps it in step with fresh server data. The
 * generated local id is the row key, and the server's id is kept in remoteId. updateFieldsFrom
 * copies the scalar fields and the pricebook list, then hands off to updateLineItems, which
 * updates matching line item rows, creates new ones, and deletes this invoice's rows the fresh
 * data no longer lists.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.InvoiceDaoImpl;
import com.drabelia.android.db.dao.LineItemDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(daoClass=InvoiceDaoImpl.class, tableName="invoices")
public class Invoice {

    public static final String COLUMN_REMOTE_ID = "remoteId";

    /**
     * Transient, so Gson skips it; only the server id goes out as "id".
     */
    @DatabaseField(generatedId = true) public transient Long id;
    @Expose @SerializedName("id") @DatabaseField public Long remoteId;
    @Expose @DatabaseField public boolean must_use_pricebook;
    @Expose @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    public ArrayList<Long> pricebook_ids;
    @Expose @DatabaseField public boolean description_editable;
    @Expose @DatabaseField public boolean tax_rate_editable;
    @Expose @DatabaseField public boolean line_items_editable;
    @Expose @DatabaseField public double tax_rate;
    @Expose @DatabaseField public String number;
    @Expose @DatabaseField public String description;
    @Expose @ForeignCollectionField(eager = true) public Collection<LineItem> line_items;

    public Invoice() {
    }

    public Invoice(String description, String number, double taxRate){
        this.description = description;
        this.number = number;
        this.tax_rate = taxRate;
    }

    public boolean hasPricebooks() {
        return pricebook_ids != null && !pricebook_ids.isEmpty();
    }

    public void updateFieldsFrom(Invoice freshData) throws SQLException {
        this.tax_rate = freshData.tax_rate;
        this.number = freshData.number;
        this.description = freshData.description;
        this.remoteId = freshData.remoteId;
        this.description_editable = freshData.description_editable;
        this.tax_rate_editable = freshData.tax_rate_editable;
        this.line_items_editable = freshData.line_items_editable;
        this.must_use_pricebook = freshData.must_use_pricebook;
        // Copying the list keeps later changes to freshData's list from reaching this stored
        // invoice.
        this.pricebook_ids = freshData.pricebook_ids == null ? null : new ArrayList<>(freshData.pricebook_ids);
        // Any failure while syncing line items, including a null line_items collection on either
        // invoice, surfaces as an SQLException.
        try{
            updateLineItems(freshData);
        }
        catch (Exception e){
            throw new SQLException(e);
        }
    }

    private void updateLineItems(Invoice freshData) throws Exception {
        LineItemDao lineItemDao = Daos.get(LineItem.class);
        ArrayList<Long> seenItems = new ArrayList<>();
        // The nested scan is quadratic: 5 fresh items against 5 stored ones can take up to 25
        // equalsWithRemote calls.
        for (LineItem freshItem : freshData.line_items) {
            seenItems.add(freshItem.remote_id);
            LineItem existingItem = null;
            for (LineItem oldItem : this.line_items) {
                if (oldItem.equalsWithRemote(freshItem)) {
                    oldItem.updateFieldsFrom(freshItem);
                    // Re-pointing the item at this invoice keeps its invoice_id on this row, so
                    // the delete step below keeps it.
                    oldItem.invoice = this;
                    lineItemDao.update(oldItem);
                    existingItem = oldItem;
                    break;
                }
            }
            if (existingItem == null) {
                // The invoice link is set after creation and saved by a second update, so a new
                // row ends up pointing at this invoice.
                freshItem = lineItemDao.createIfNotExists(freshItem);
                freshItem.invoice = this;
                lineItemDao.update(freshItem);
            }
        }
        // Runs only after every fresh item is saved, so rows matched or created above, whose
        // remote_id is now in seenItems, survive. Only rows of this invoice whose remote_id was
        // not listed are removed.
        DeleteBuilder<LineItem, Long> itemsToDeleteBb = lineItemDao.deleteBuilder();
        itemsToDeleteBb.where().notIn("remote_id", seenItems)
                .and()
                .eq("invoice_id", id);
        lineItemDao.delete(itemsToDeleteBb.prepare());
    }







}
