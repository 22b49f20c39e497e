// Stand-in for Google Play services' MapView: a plain FrameLayout holding a GoogleMap; getMapAsync calls back at once.
// The host forwards its lifecycle: resume/pause start and stop the my-location layer, and the camera is saved and
// restored with the instance state.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(context, null);
        map.attachView(this);
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(CAMERA) : null;
        if (camera != null) {
            map.restoreCamera(new CameraPosition(new LatLng(camera[0], camera[1]),
                    (float) camera[2], (float) camera[3], (float) camera[4]));
        }
    }

    public void onResume() {
        map.startMyLocation();
    }

    public void onPause() {
        map.stopMyLocation();
    }

    public void onDestroy() {
        map.stopMyLocation();
        map.detachView();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(CAMERA, new double[]{camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.tilt, camera.bearing});
    }

    /**
     * No tiles are drawn, so there is no cache to trim.
     */
    public void onLowMemory() {
    }
}
