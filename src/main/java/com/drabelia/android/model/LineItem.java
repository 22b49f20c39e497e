/*
 * Models one priced line of an invoice, stored in line_items and sent to the server, and passed
 * between Android components as a Parcelable. Each item has a generated local id and an optional
 * server id. equals matches on those two ids, while equalsWithRemote matches on content when there
 * is no server id. updateFieldsFrom copies content onto an existing row, and fromPricebook builds
 * a new unsaved item from a catalogue entry.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.LineItemDaoImpl;
import com.drabelia.android.ui.jobdetail.JobInvoiceFragment;

@DatabaseTable(daoClass = LineItemDaoImpl.class, tableName = "line_items")
public class LineItem implements Parcelable {

    public static final String WORKER_PERMISSION_READ_ONLY   = "read_only";
    public static final String WORKER_PERMISSION_EDIT_ALL = "edit_all";
    public static final String WORKER_PERMISSION_EDIT_ACTUAL_QUANTITY = "edit_actual_quantity";

    public static final String COLUMN_REMOTE_ID = "remote_id";


    /**
     * Primary key generated by the database. transient keeps it out of Gson output, and its value
     * stays 0 until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    public transient long id;


    @SerializedName("id")
    @Expose
    @DatabaseField(canBeNull = true)
    public Long remote_id;

    @DatabaseField(foreign = true)
    public Invoice invoice;

    @DatabaseField
    @Expose
    public String code;
    @DatabaseField
    @Expose
    public String description;
    @Expose
    @DatabaseField
    public double requested_quantity;
    @Expose
    @DatabaseField
    public double actual_quantity;
    @Expose
    @DatabaseField
    public double unit_cost;

    /**
     * fromPricebook sets this to one of the WORKER_PERMISSION values above.
     */
    @Expose
    @DatabaseField(canBeNull = true)
    public String worker_permissions;
    @DatabaseField
    @Expose
    public String notes;

    @DatabaseField
    @Expose
    public boolean duration_line_item = false;
    @DatabaseField
    @Expose
    public boolean distance_line_item = false;


    public LineItem() {}

    /**
     * true selects requested_quantity and false selects actual_quantity; for example, unit_cost
     * 2.5 with requested quantity 4 gives 10.0.
     */
    public double getLinePrice(boolean requestOrActual) {
        return unit_cost * (requestOrActual ? requested_quantity : actual_quantity);
    }

    @Override
    public boolean equals(Object o) {
        // Returns true only when both items are stored (id not 0) and they share the local id or a
        // non-null remote id. An unsaved item equals nothing, not even itself.
        LineItem l = (LineItem)o;
        if(l.id!=0 && this.id!=0){
            if(l.id==this.id)return true;
            return l.remote_id!=null && l.remote_id.equals(this.remote_id);
        }
        return false;
    }

    public boolean equalsWithRemote(LineItem l){

        // Checks in order: the remote id when this item has one; with no code but a description,
        // unit cost, actual quantity and description; with no description, the code alone;
        // otherwise code and description together. For example, two codeless items both described
        // "Labour" at 50.0 × 2 match.
        boolean hasDescription = !(description==null||description.isEmpty());
        if(this.remote_id!=null)return this.remote_id.equals(l.remote_id);
        if((code==null||code.isEmpty())&&hasDescription)return (this.unit_cost==l.unit_cost&&this.actual_quantity==l.actual_quantity&&this.description.equals(l.description));
        if(!hasDescription)return this.code.equals(l.code);
        return (this.code.equals(l.code)&&this.description.equals(l.description));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. invoice is not written, so an
     * item read from a Parcel has no invoice.
     */
    private LineItem(Parcel in) {
        id = in.readLong();
        remote_id = (Long) in.readValue(Long.class.getClassLoader());
        code = in.readString();
        description = in.readString();
        requested_quantity = in.readDouble();
        actual_quantity = in.readDouble();
        unit_cost = in.readDouble();
        worker_permissions = in.readString();
        notes = in.readString();
        // The booleans travel as ints, 1 for true and 0 for false.
        duration_line_item = in.readInt()==1;
        distance_line_item = in.readInt()==1;
    }

    /**
     * Android looks up this CREATOR field to rebuild items from a Parcel.
     */
    public static Creator<LineItem> CREATOR = new Creator<LineItem>() {
        @Override
        public LineItem createFromParcel(Parcel parcel) {
            return new LineItem(parcel);
        }

        @Override
        public LineItem[] newArray(int i) {
            return new LineItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        // writeValue can carry a null Long, which writeLong cannot; the constructor reads it back
        // with readValue.
        parcel.writeValue(remote_id);
        parcel.writeString(code);
        parcel.writeString(description);
        parcel.writeDouble(requested_quantity);
        parcel.writeDouble(actual_quantity);
        parcel.writeDouble(unit_cost);
        parcel.writeString(worker_permissions);
        parcel.writeString(notes);
        parcel.writeInt(duration_line_item?1:0);
        parcel.writeInt(distance_line_item?1:0);
    }

    /**
     * Copies every content field and remote_id but leaves id and invoice alone, so the receiving
     * row keeps its identity and its parent.
     */
    public void updateFieldsFrom(LineItem other) {
        this.code = other.code;
        this.description = other.description;
        this.actual_quantity = other.actual_quantity;
        this.requested_quantity = other.requested_quantity;
        this.unit_cost = other.unit_cost;
        this.worker_permissions = other.worker_permissions;
        this.notes = other.notes;
        this.duration_line_item = other.duration_line_item;
        this.distance_line_item = other.distance_line_item;
        this.remote_id = other.remote_id;
    }

    /**
     * Creates an unsaved item (id 0) priced from the catalogue, with requested quantity 1 and
     * actual quantity 0. PricebookMode BOTH lets the worker edit all fields; any other mode allows
     * edits to the actual quantity only.
     */
    public static LineItem fromPricebook(PricebookItem pricebookItem, JobInvoiceFragment.PricebookMode mode){

        LineItem lineItem = new LineItem();
        lineItem.code = pricebookItem.code;
        lineItem.description = pricebookItem.description;
        lineItem.unit_cost = pricebookItem.price;
        lineItem.actual_quantity = 0.0f;
        lineItem.requested_quantity = 1.0f;
        lineItem.notes = null;
        lineItem.duration_line_item = false;
        lineItem.worker_permissions = (mode == JobInvoiceFragment.PricebookMode.BOTH)? LineItem.WORKER_PERMISSION_EDIT_ALL:LineItem.WORKER_PERMISSION_EDIT_ACTUAL_QUANTITY;
        return lineItem;
    }

}
