/*
 * Contract for forward geocoding of a name within a bounding box and reverse geocoding of
 * coordinates into Android Address lists; either method may return null.
 */
package com.drabelia.android.util.geocode;

import android.location.Address;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public interface Geocoder {
    @Nullable
    List<Address> getFromLocationName(String name, String countryCode, LatLngBounds bounds);

    @Nullable
    List<Address> getFromLocation(double latitude, double longitude);
}
