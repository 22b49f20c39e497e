/*
 * Holds a customer entered on the device, stored as one row in the new_customers table with its
 * delivery and billing contact details kept as flat columns. Before JSON output,
 * populateNestedFieldsForJson turns blank strings into null and copies those columns into two
 * nested contact objects. The nested objects carry @Expose and the flat contact columns do not.
 * The class also moves between Android components as a Parcelable, writing and reading its fields
 * in one fixed order.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.NewCustomerDaoImpl;
import com.drabelia.android.util.Parcels;

import java.lang.reflect.Field;

@DatabaseTable(daoClass = NewCustomerDaoImpl.class, tableName = "new_customers")
public class NewCustomer implements Parcelable {

    @DatabaseField(generatedId = true)
    public Long local_id;

    @Expose @DatabaseField public String name;
    @Expose @DatabaseField public String third_party_id;
    @Expose @DatabaseField public Long account_id;
    @Expose @DatabaseField public String notes;

    // Primary

    @DatabaseField public String delivery_first_name;
    @DatabaseField public String delivery_last_name;
    @DatabaseField public String delivery_phone;
    @DatabaseField public String delivery_mobile;
    @DatabaseField public String delivery_email;
    @DatabaseField public String delivery_fax;
	/**
	 * Boxed Double lets an unset coordinate stay null, which getDeliveryLocationAttributes relies
	 * on to tell an absent location apart from a real one.
	 */
	@DatabaseField public Double delivery_location_lat;
	@DatabaseField public Double delivery_location_lon;
	@DatabaseField public String delivery_location_address;

    // Secondary

    @DatabaseField public String billing_first_name;
    @DatabaseField public String billing_last_name;
    @DatabaseField public String billing_phone;
    @DatabaseField public String billing_mobile;
    @DatabaseField public String billing_email;
    @DatabaseField public String billing_fax;
	@DatabaseField public Double billing_location_lat;
	@DatabaseField public Double billing_location_lon;
	@DatabaseField public String billing_location_address;

    /**
     * Filled only by populateNestedFieldsForJson and not a database column, so after a row is
     * loaded it is null until that method runs.
     */
    @Expose
	private NewCustomerContactAttributes delivery_contact_attributes;
    @Expose
	private NewCustomerContactAttributes billing_contact_attributes;

    public NewCustomer() {
    }

    /**
     * The nested objects are snapshots, so later edits to the flat fields are not reflected until
     * this runs again. Each call builds new objects. location_attributes is set even when lat, lon
     * and address are all null, unlike getDeliveryLocationAttributes.
     */
    public void populateNestedFieldsForJson() {
        // Runs first so blanks reach the nested objects as null; for example, a delivery_fax of ""
        // is copied as fax = null.
        nullEmptyStrings();

        delivery_contact_attributes = new NewCustomerContactAttributes();
        delivery_contact_attributes.first_name = delivery_first_name;
        delivery_contact_attributes.last_name = delivery_last_name;
        delivery_contact_attributes.fax = delivery_fax;
        delivery_contact_attributes.phone = delivery_phone;
        delivery_contact_attributes.mobile = delivery_mobile;
        delivery_contact_attributes.email = delivery_email;

        delivery_contact_attributes.location_attributes = new LocationAttributes(delivery_location_lat, delivery_location_lon, delivery_location_address);

        billing_contact_attributes = new NewCustomerContactAttributes();
        billing_contact_attributes.first_name = billing_first_name;
        billing_contact_attributes.last_name = billing_last_name;
        billing_contact_attributes.fax = billing_fax;
        billing_contact_attributes.phone = billing_phone;
        billing_contact_attributes.mobile = billing_mobile;
        billing_contact_attributes.email = billing_email;

        billing_contact_attributes.location_attributes = new LocationAttributes(billing_location_lat, billing_location_lon, billing_location_address);
    }

	public LocationAttributes getDeliveryLocationAttributes() {
		// Returns null only when all three parts are null. An address alone, with lat and lon
		// null, still yields an object with null coordinates.
		if (delivery_location_address == null && delivery_location_lon == null && delivery_location_lat == null) {
			return null;
		} else {
			return new LocationAttributes(delivery_location_lat, delivery_location_lon, delivery_location_address);
		}
	}

    /**
     * getFields lists public fields only, so the private nested objects are skipped. Long and
     * Double fields never equal "" and keep their values.
     */
    private void nullEmptyStrings() {
        for (Field field : this.getClass().getFields()) {
            try {
                if ("".equals(field.get(this))) {
                    field.set(this, null);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor field for field. A new field has to be
		// added at the same position in both.
		Parcels.writeLong(local_id, dest);
		Parcels.writeString(name, dest);
		Parcels.writeString(third_party_id, dest);
		Parcels.writeLong(account_id, dest);
		Parcels.writeString(notes, dest);
		Parcels.writeString(delivery_first_name, dest);
		Parcels.writeString(delivery_last_name, dest);
		Parcels.writeString(delivery_phone, dest);
		Parcels.writeString(delivery_mobile, dest);
		Parcels.writeString(delivery_email, dest);
		Parcels.writeString(delivery_fax, dest);
		Parcels.writeDouble(delivery_location_lat, dest);
		Parcels.writeDouble(delivery_location_lon, dest);
		Parcels.writeString(delivery_location_address, dest);
		Parcels.writeString(billing_first_name, dest);
		Parcels.writeString(billing_last_name, dest);
		Parcels.writeString(billing_phone, dest);
		Parcels.writeString(billing_mobile, dest);
		Parcels.writeString(billing_email, dest);
		Parcels.writeString(billing_fax, dest);
		Parcels.writeDouble(billing_location_lat, dest);
		Parcels.writeDouble(billing_location_lon, dest);
		Parcels.writeString(billing_location_address, dest);
		// The nested objects are written last and are still null here unless
		// populateNestedFieldsForJson ran before parcelling.
		Parcels.writeParcelable(delivery_contact_attributes, dest);
		Parcels.writeParcelable(billing_contact_attributes, dest);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NewCustomer> CREATOR = new Parcelable.Creator<NewCustomer>() {
		@Override
		public NewCustomer createFromParcel(Parcel in) {
			return new NewCustomer(in);
		}

		@Override
		public NewCustomer[] newArray(int size) {
			return new NewCustomer[size];
		}
	};

	/**
	 * Reads in exactly the sequence writeToParcel wrote. The class loader lets the nested objects
	 * be rebuilt through their own CREATOR.
	 */
	private NewCustomer(Parcel in) {
		local_id = Parcels.readLong(in);
		name = Parcels.readString(in);
		third_party_id = Parcels.readString(in);
		account_id = Parcels.readLong(in);
		notes = Parcels.readString(in);
		delivery_first_name = Parcels.readString(in);
		delivery_last_name = Parcels.readString(in);
		delivery_phone = Parcels.readString(in);
		delivery_mobile = Parcels.readString(in);
		delivery_email = Parcels.readString(in);
		delivery_fax = Parcels.readString(in);
		delivery_location_lat = Parcels.readDouble(in);
		delivery_location_lon = Parcels.readDouble(in);
		delivery_location_address = Parcels.readString(in);
		billing_first_name = Parcels.readString(in);
		billing_last_name = Parcels.readString(in);
		billing_phone = Parcels.readString(in);
		billing_mobile = Parcels.readString(in);
		billing_email = Parcels.readString(in);
		billing_fax = Parcels.readString(in);
		billing_location_lat = Parcels.readDouble(in);
		billing_location_lon = Parcels.readDouble(in);
		billing_location_address = Parcels.readString(in);
		delivery_contact_attributes = Parcels.readParcelable(in, NewCustomerContactAttributes.class.getClassLoader());
		billing_contact_attributes = Parcels.readParcelable(in, NewCustomerContactAttributes.class.getClassLoader());
	}
}
