/*
 * Holds an address with its latitude and longitude, read by Gson and passed between Android
 * components as a Parcelable.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class PlacesResult implements Parcelable {

    @Expose public String address;
    @Expose public Float latitude;
    @Expose public Float longitude;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order the Parcel constructor reads them.
        dest.writeString(this.address);
        // writeFloat takes a primitive float, so a null latitude or longitude is unboxed and
        // throws NullPointerException. Both must be set before parceling.
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
    }

    public PlacesResult() {}

    protected PlacesResult(Parcel in) {
        this.address = in.readString();
        // Values read back are never null, since the Parcel holds primitive floats.
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();
    }

    public static final Creator<PlacesResult> CREATOR = new Creator<PlacesResult>() {
        @Override
        public PlacesResult createFromParcel(Parcel source) {
            return new PlacesResult(source);
        }

        @Override
        public PlacesResult[] newArray(int size) {
            return new PlacesResult[size];
        }
    };
}
