/*
 * Read-only latitude and longitude accessors for a geographic point, plus two deprecated integer
 * variants.
 */
package com.drabelia.android.util.geocode;

public interface IGeoPoint {
    double getLatitude();

    double getLongitude();

    @Deprecated
    int getLatitudeE6();

    @Deprecated
    int getLongitudeE6();
}
