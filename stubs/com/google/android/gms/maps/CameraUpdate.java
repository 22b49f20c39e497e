// Stand-in for Google Play services' CameraUpdate: a move to a point (keeping or setting the zoom) or to fit bounds,
// worked out against the map when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    /**
     * NaN keeps the current zoom.
     */
    private final float zoom;
    private final LatLngBounds bounds;
    /**
     * 0 means the map view's own size.
     */
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        bounds = null;
        width = 0;
        height = 0;
        padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        target = null;
        zoom = Float.NaN;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (bounds == null) {
            float newZoom = Float.isNaN(zoom) ? current.zoom : clampZoom(zoom);
            return new CameraPosition(target, newZoom, current.tilt, current.bearing);
        }
        // A width or height of 0 falls back to the map's size, which GoogleMap takes from the
        // screen before layout. Play services instead throws IllegalStateException when
        // newLatLngBounds(bounds, padding) is applied to a map not yet laid out.
        int w = width > 0 ? width : mapWidth;
        int h = height > 0 ? height : mapHeight;
        double west = Projection.worldX(bounds.southwest.longitude);
        double spanX = Projection.worldX(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1.0;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double fitted = GoogleMap.MAX_ZOOM;
        if (spanX > 0) {
            fitted = Math.min(fitted, log2(Math.max(1, w - 2 * padding) / Projection.scale(0, density) / spanX));
        }
        if (south - north > 0) {
            fitted = Math.min(fitted, log2(Math.max(1, h - 2 * padding) / Projection.scale(0, density) / (south - north)));
        }
        LatLng center = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude(west + spanX / 2.0));
        return new CameraPosition(center, clampZoom((float) fitted), 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static float clampZoom(float zoom) {
        // The range is fixed here. In the library the maximum zoom depends on the map type and the
        // location.
        return Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
    }
}
