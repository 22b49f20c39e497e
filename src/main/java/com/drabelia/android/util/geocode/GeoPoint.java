/*
 * Holds one latitude/longitude pair that never changes after construction and carries it across a
 * Parcel. writeToParcel writes latitude and then longitude as doubles, and CREATOR rebuilds the
 * point through the Parcel constructor, which reads them back in that same order.
 */
package com.drabelia.android.util.geocode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude pair in degrees. Parcelable so a list of points can travel in a Bundle.
 */
public class GeoPoint implements IGeoPoint, Parcelable {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads in the same order that writeToParcel writes. Swapping the order on either side would
     * exchange latitude and longitude.
     */
    protected GeoPoint(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Deprecated
    @Override
    public int getLatitudeE6() {
        // Scales to microdegrees, and the int cast truncates toward zero. For example, -36.8484999
        // gives -36848499.9, which becomes -36848499.
        return (int) (latitude * 1E6);
    }

    @Deprecated
    @Override
    public int getLongitudeE6() {
        return (int) (longitude * 1E6);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Used by Parcel and Bundle to rebuild points, including whole arrays of them through
     * newArray.
     */
    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
