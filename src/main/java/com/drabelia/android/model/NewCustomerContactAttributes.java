/*
 * Holds one contact as NewCustomer sends it in nested JSON: first and last name, phone, mobile,
 * email, fax and a location, all marked @Expose. It is not a database table; NewCustomer fills it
 * from its own flat columns. It is Parcelable, and writeToParcel and the private Parcel
 * constructor share one field order.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.drabelia.android.util.Parcels;

public class NewCustomerContactAttributes implements Parcelable {

	@Expose public String first_name;
	@Expose public String last_name;
	@Expose public String phone;
	@Expose public String mobile;
	@Expose public String email;
	@Expose public String fax;

	@Expose public LocationAttributes location_attributes;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Parcels.writeString(first_name, dest);
		Parcels.writeString(last_name, dest);
		Parcels.writeString(phone, dest);
		Parcels.writeString(mobile, dest);
		Parcels.writeString(email, dest);
		Parcels.writeString(fax, dest);
		// Written last; the constructor reads it last with the LocationAttributes class loader, so
		// the two sequences must stay in step.
		Parcels.writeParcelable(location_attributes, dest);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NewCustomerContactAttributes> CREATOR = new Parcelable.Creator<NewCustomerContactAttributes>() {
		@Override
		public NewCustomerContactAttributes createFromParcel(Parcel in) {
			return new NewCustomerContactAttributes(in);
		}

		@Override
		public NewCustomerContactAttributes[] newArray(int size) {
			return new NewCustomerContactAttributes[size];
		}
	};

	/**
	 * NewCustomer uses this empty constructor and then assigns each field directly.
	 */
	public NewCustomerContactAttributes() {
	}

	private NewCustomerContactAttributes(Parcel in) {
		first_name = Parcels.readString(in);
		last_name = Parcels.readString(in);
		phone = Parcels.readString(in);
		mobile = Parcels.readString(in);
		email = Parcels.readString(in);
		fax = Parcels.readString(in);
		location_attributes = Parcels.readParcelable(in, LocationAttributes.class.getClassLoader());
	}
}
