/*
 * Stages line item changes for upload as rows in line_item_updates, each attached to an
 * InvoiceUpdate. from copies a LineItem either into the pending row with the same local id or into
 * a new one. delete builds a removal marker that holds only the remote id. updateFrom refreshes an
 * existing row in place. None of these methods save; callers persist the result.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.LineItemUpdateDaoImpl;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = LineItemUpdateDaoImpl.class, tableName = "line_item_updates")
public class LineItemUpdate extends AbstractUpdate {

    @SerializedName("id")
    @Expose
    @DatabaseField
    public Long remote_id;
    /**
     * id of the LineItem this update mirrors, used by from to find an earlier pending row.
     */
    @DatabaseField
    public long local_id;

    @DatabaseField(foreign = true)
    public InvoiceUpdate invoice;

    @DatabaseField
    @Expose
    public String code;
    @DatabaseField
    @Expose
    public String description;
    @Expose
    @DatabaseField
    public Double requested_quantity;
    @Expose
    @DatabaseField
    public Double actual_quantity;
    @Expose
    @DatabaseField
    public Double unit_cost;
    @DatabaseField
    @Expose
    public String notes;
    @Expose
    @DatabaseField
    public Boolean _destroy = null;

    @Override
    public String toString() {
        return String.format("%s [%s]: id=%d", getClass().getSimpleName(), ISO8601Serializer.iso8601Date(getUpdateTime()), remote_id);
    }



    public static LineItemUpdate from(LineItem item, InvoiceUpdate invoiceUpdate) throws SQLException {
        // Reuses the first pending row for the same local item, so repeated edits to one item
        // overwrite one record rather than piling up.
        List<LineItemUpdate> existing = Daos.get(LineItemUpdate.class).queryForEq("local_id", item.id);
        LineItemUpdate lineItemUpdate;
        if (!existing.isEmpty()) {
            lineItemUpdate = existing.get(0);
        } else {
            lineItemUpdate = new LineItemUpdate();
        }
        // Clears any earlier delete flag, so editing an item that was marked for removal turns the
        // row back into an edit.
        lineItemUpdate._destroy = null;
        lineItemUpdate.local_id = item.id;
        lineItemUpdate.remote_id = item.remote_id;
        lineItemUpdate.code = item.code;
        lineItemUpdate.description = item.description;
        lineItemUpdate.requested_quantity = item.requested_quantity;
        lineItemUpdate.actual_quantity = item.actual_quantity;
        lineItemUpdate.unit_cost = item.unit_cost;
        lineItemUpdate.notes = item.notes;
        lineItemUpdate.invoice = invoiceUpdate;
        return lineItemUpdate;
    }

    /**
     * Builds a new record whose local_id stays 0 and whose content fields stay null; only the
     * remote id and the destroy flag describe the removal.
     */
    public static LineItemUpdate delete(Long remoteId, InvoiceUpdate invoiceUpdate) {
        LineItemUpdate lineItemUpdate = new LineItemUpdate();
        lineItemUpdate.remote_id = remoteId;
        lineItemUpdate._destroy = true;
        lineItemUpdate.invoice = invoiceUpdate;
        return lineItemUpdate;
    }

    /**
     * Copies the same fields as from but keeps the current invoice link.
     */
    public void updateFrom(LineItem item) {
        _destroy = null;
        local_id = item.id;
        remote_id = item.remote_id;
        code = item.code;
        description = item.description;
        requested_quantity = item.requested_quantity;
        actual_quantity = item.actual_quantity;
        unit_cost = item.unit_cost;
        notes = item.notes;
    }
}
