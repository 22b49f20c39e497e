/*
 * Holds a position as latitude, longitude and formatted address. It can be built from an org.json
 * object, from a Gson tree nested under "location", or from a Parcel, and it is written back
 * through writeToParcel. hasLocationInfo, isGeocoded and getLocation share one validity rule: both
 * coordinates present, not NaN, and not both within 0.001 of zero. toString chooses display text
 * from the fields that are present.
 */
package com.drabelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.util.Parcels;

import org.json.JSONObject;

public class LocationAttributes implements Parcelable {

    @Expose
    public Double lat;
    @Expose
    public Double lng;
    @Expose
    public String formatted_address;



    /**
     * Reads in the same order writeToParcel writes: lat, lng, address.
     */
    public LocationAttributes(Parcel parcel) {
        lat = Parcels.readDouble(parcel);
        lng = Parcels.readDouble(parcel);
        formatted_address = Parcels.readString(parcel);
    }

    public LocationAttributes(Double lat, Double lng, String formatted_address) {
        this.lat = lat;
        this.lng = lng;
        this.formatted_address = formatted_address;
    }

    public LocationAttributes() {}

    /**
     * A null argument leaves every field null.
     */
    public LocationAttributes(JSONObject locationAttributes) {
        if (null != locationAttributes) {
            formatted_address = locationAttributes.optString("formatted_address");
            // optString returns a JSON null as the text "null", so that text is turned into a real
            // null here.
            if ("null".equals(formatted_address)) {
                formatted_address = null;
            }
            // optDouble gives NaN for a missing or non-numeric value, and the validity checks
            // below reject NaN.
            lat = locationAttributes.optDouble("lat");
            lng = locationAttributes.optDouble("lng");
        }
    }

    /**
     * Expects the data nested under "location" and returns null when the element or that object is
     * absent. A missing formatted_address key leaves the address null.
     */
    public static LocationAttributes fromJsonElement(JsonElement element) {
        if(null == element) return null;

        // getAsJsonObject throws if the element is not a JSON object.
        JsonObject object = element.getAsJsonObject();
        JsonObject locationAttributes = object.getAsJsonObject("location");
        if(null == locationAttributes) return null;

        LocationAttributes locationAttributes1 = new LocationAttributes();
        JsonElement e = locationAttributes.get("formatted_address");
        if (null != e && e.isJsonPrimitive())
            locationAttributes1.formatted_address = e.getAsString();
        if ("null".equals(locationAttributes1.formatted_address)) {
            locationAttributes1.formatted_address = null;
        }
        e = locationAttributes.get("lat");
        if (null != e && e.isJsonPrimitive()) {
            locationAttributes1.lat = e.getAsDouble();
        }
        e = locationAttributes.get("lng");
        if (null != e && e.isJsonPrimitive()) {
            locationAttributes1.lng = e.getAsDouble();
        }
        return locationAttributes1;
    }

    /**
     * This indicates that this location has an address and is geocoded.
     */
    public boolean hasLocationInfo() {
        // Treats a point as valid unless both coordinates are near zero. For example, (0.0005,
        // 0.0) is rejected, while (0.0, 12.3) is accepted. An address is also required.
        boolean validLatLng = lat != null && lng != null && !lat.isNaN() && !lng.isNaN() &&
                (!isZero(lat) || !isZero(lng));
        return validLatLng && formatted_address != null;
    }

    /**
     * Applies the same coordinate rule as hasLocationInfo but does not require an address.
     */
    public boolean isGeocoded() {
        boolean validLatLng = lat != null && lng != null && !lat.isNaN() && !lng.isNaN() &&
                (!isZero(lat) || !isZero(lng));
        return validLatLng;
    }

    private boolean isZero(Double value) {
        // Any value within 0.001 degrees of zero counts as zero.
        return Math.abs(value) < .001;
    }

    /**
     * Applies the same rule as isGeocoded but returns null for an invalid point instead of false.
     */
    public LatLng getLocation(){
        boolean validLatLng = lat != null && lng != null && !lat.isNaN() && !lng.isNaN();
        if (!validLatLng || (isZero(lat) && isZero(lng))) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Parcels.writeDouble(lat, parcel);
        Parcels.writeDouble(lng, parcel);
        Parcels.writeString(formatted_address, parcel);
    }

    public static final Parcelable.Creator<LocationAttributes> CREATOR
            = new Parcelable.Creator<LocationAttributes>() {
        public LocationAttributes createFromParcel(Parcel parcel) {
            return new LocationAttributes(parcel);
        }

        public LocationAttributes[] newArray(int i) {
            return new LocationAttributes[i];
        }
    };

    @Override
    public String toString() {
        // With no address and at least one coordinate missing, shows the no-location text. With no
        // address but both coordinates present, shows the unknown-address text. Otherwise shows
        // the address, whatever the coordinates are.
        if (null == formatted_address && (null == lat || null == lng)) {
            return App.get().getString(R.string.location_attributes_no_location);
        } else if (null == formatted_address) {
            return String.format(App.get().getString(R.string.location_attributes_unknown_address));
        } else if (null != lat && null != lng) {
            return String.format("%s", formatted_address);
        } else {
            return String.format("%s", formatted_address);
        }
    }

    public void setLocation(LatLng location) {
        // A null location clears both coordinates, which makes the object count as not geocoded.
        if (null == location) {
            lat = null;
            lng = null;
        } else {
            lat = location.latitude;
            lng = location.longitude;
        }
    }

    public void setAddress(String address) {
        this.formatted_address = address;
    }

    public String getAddress() {
        return formatted_address;
    }


}
