// Stand-in for Google Play services' BitmapDescriptor: which icon a marker uses (a drawable resource or a default pin
// hue); nothing draws it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}"
                : "BitmapDescriptor{defaultMarker hue=" + hue + "}";
    }
}
