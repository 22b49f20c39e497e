// Stand-in for Google Play services' GoogleMapOptions: the options a SupportMapFragment is made with, kept in a Bundle
// so they survive in the fragment's arguments.
package com.google.android.gms.maps;

import android.os.Bundle;

/**
 * Unlike the library's Parcelable class with many more settings, this stub keeps only these five
 * switches, as booleans in a Bundle.
 */
public final class GoogleMapOptions {
    static final String LITE_MODE = "liteMode";
    static final String MAP_TOOLBAR = "mapToolbarEnabled";
    static final String ZOOM_GESTURES = "zoomGesturesEnabled";
    static final String TILT_GESTURES = "tiltGesturesEnabled";
    static final String SCROLL_GESTURES = "scrollGesturesEnabled";

    final Bundle values;

    public GoogleMapOptions() {
        this(new Bundle());
    }

    GoogleMapOptions(Bundle values) {
        this.values = values;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        values.putBoolean(LITE_MODE, enabled);
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        values.putBoolean(MAP_TOOLBAR, enabled);
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        values.putBoolean(ZOOM_GESTURES, enabled);
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        values.putBoolean(TILT_GESTURES, enabled);
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        values.putBoolean(SCROLL_GESTURES, enabled);
        return this;
    }
}
