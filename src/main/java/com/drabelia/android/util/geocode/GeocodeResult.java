/*
 * Carries one geocoded place, a formatted address plus latitude and longitude, as a mutable bean
 * that can move between Android components in a Parcel. CREATOR rebuilds instances with the
 * protected Parcel constructor, which reads the fields back in the order writeToParcel writes
 * them.
 */
package com.drabelia.android.util.geocode;

import android.os.Parcel;
import android.os.Parcelable;

public class GeocodeResult implements Parcelable {

    String formattedAddress;
    double lat;
    double lng;


    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public GeocodeResult() {
    }

    protected GeocodeResult(Parcel in) {
        formattedAddress = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    public static final Creator<GeocodeResult> CREATOR = new Creator<GeocodeResult>() {
        @Override
        public GeocodeResult createFromParcel(Parcel in) {
            return new GeocodeResult(in);
        }

        @Override
        public GeocodeResult[] newArray(int size) {
            return new GeocodeResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (address, then latitude, then longitude) must stay in step with the
        // Parcel constructor's read order, or values land in the wrong fields.
        dest.writeString(formattedAddress);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }
}
