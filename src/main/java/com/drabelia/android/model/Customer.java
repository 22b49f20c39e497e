package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.CustomerDaoImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A customer as mirrored from the server by the customer sync. Only the fields the app queries are
 * mapped; the full server record is kept as raw JSON in {@link #json}.
 */
@DatabaseTable(tableName = "customers", daoClass = CustomerDaoImpl.class)
public class Customer {

    /**
     * The server id is the local primary key, so a synced customer replaces its stored row.
     */
    @Expose
    @SerializedName("id")
    @DatabaseField(id = true)
    public Long _id;

    @Expose
    @DatabaseField
    public String name;

    /**
     * Compared by the sync to decide whether a stored row must be rewritten.
     */
    @Expose
    @DatabaseField
    public Date updated_at;

    /**
     * The whole server record, set by the sync after Gson has mapped the fields above.
     */
    @DatabaseField
    public String json;

    /**
     * The delivery contact's location, filled by the sync. is_geocoded is false and the other
     * three are null when the delivery contact has no address with coordinates.
     */
    @DatabaseField
    public boolean is_geocoded;

    @DatabaseField
    public Double lat;

    @DatabaseField
    public Double lng;

    @DatabaseField
    public String formatted_address;

    public Customer() {
    }

    /**
     * Null unless the sync found a geocoded delivery address.
     */
    public LocationAttributes getDeliveryLocationAttributes() {
        if (!is_geocoded) {
            return null;
        }
        return new LocationAttributes(lat, lng, formatted_address);
    }

    public String getDeliveryEmail() {
        return getContactEmail("delivery_contact");
    }

    public String getBillingEmail() {
        return getContactEmail("billing_contact");
    }

    /**
     * Reads the email of one contact block from the stored JSON. A missing block, a missing, JSON
     * null or empty email, or unparsable JSON all give null.
     */
    private String getContactEmail(String contactKey) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject contact = new JSONObject(json).optJSONObject(contactKey);
            if (contact == null || contact.isNull("email")) {
                return null;
            }
            String email = contact.optString("email").trim();
            return email.length() == 0 ? null : email;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
