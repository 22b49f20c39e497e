// Stand-in for Google Play services' Projection: the visible region worked out from the camera and the map view's size
// on the Web Mercator plane (256 dp tiles; tilt and bearing are not modelled).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = scale(camera.zoom, density);
        double centerX = worldX(camera.target.longitude);
        double centerY = worldY(camera.target.latitude);
        double halfWidth = width / 2.0 / scale;
        double halfHeight = height / 2.0 / scale;
        double north = latitude(Math.max(0.0, centerY - halfHeight));
        double south = latitude(Math.min(1.0, centerY + halfHeight));
        double west;
        double east;
        if (halfWidth >= 0.5) {
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = longitude(centerX - halfWidth);
            east = longitude(centerX + halfWidth);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /**
     * Pixels per world width (the world is the unit square) at a zoom level.
     */
    static double scale(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - worldY) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }
}
