/*
 * Adapter for API 9 and later that asks Geocoder whether a geocoding backend is available.
 */
package com.drabelia.android.util;

import android.location.Geocoder;

public class Api9Adapter extends Api8Adapter {

    public Api9Adapter() {
    }

    @Override
    public boolean isGeocoderPresent() {
        return Geocoder.isPresent();
    }
}
