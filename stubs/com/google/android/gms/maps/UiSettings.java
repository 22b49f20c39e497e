// Stand-in for Google Play services' UiSettings: the map's control and gesture switches, kept in memory.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;
    /**
     * Fixed when the map is made: the library's setters for these four, such as
     * setZoomGesturesEnabled, are not provided here.
     */
    private final boolean mapToolbarEnabled;
    private final boolean zoomGesturesEnabled;
    private final boolean tiltGesturesEnabled;
    private final boolean scrollGesturesEnabled;

    UiSettings(GoogleMapOptions options) {
        mapToolbarEnabled = options.values.getBoolean(GoogleMapOptions.MAP_TOOLBAR, true);
        zoomGesturesEnabled = options.values.getBoolean(GoogleMapOptions.ZOOM_GESTURES, true);
        tiltGesturesEnabled = options.values.getBoolean(GoogleMapOptions.TILT_GESTURES, true);
        scrollGesturesEnabled = options.values.getBoolean(GoogleMapOptions.SCROLL_GESTURES, true);
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
