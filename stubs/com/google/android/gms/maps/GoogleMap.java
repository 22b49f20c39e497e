// Stand-in for Google Play services' GoogleMap: keeps markers, polylines, tile overlays, camera, map type, traffic,
// padding, UI settings and every listener in memory, and draws a plain background in its view (no tiles). The
// my-location layer follows the platform LocationManager through LocationServices. A marker tap opens an info window
// built by the app's InfoWindowAdapter as a child view; nobody can tap a map here, so clickMarker, clickInfoWindow,
// clickMap and dragMarker (not in the library) let a run reach the app's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private int markerCount;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    private FrameLayout view;
    private View infoWindow;
    private Marker infoWindowMarker;

    private boolean myLocationEnabled;
    private Location myLocation;
    private GoogleApiClient locationClient;
    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context, GoogleMapOptions options) {
        this.context = context;
        uiSettings = new UiSettings(options != null ? options : new GoogleMapOptions());
    }

    // Markers, shapes and overlays

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    /**
     * Not in the library: the markers now on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Not in the library: the polylines now on the map, oldest first.
     */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // Camera

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, mapWidth(), mapHeight(), density());
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * Nothing is drawn, so the camera goes straight to where the animation would end.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, mapWidth(), mapHeight(), density());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * The view's size less the padding; before the view is laid out (getMapAsync calls back at once here) the screen's.
     */
    private int mapWidth() {
        int width = (view != null && view.getWidth() > 0) ? view.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, width - paddingLeft - paddingRight);
    }

    private int mapHeight() {
        int height = (view != null && view.getHeight() > 0) ? view.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels;
        return Math.max(1, height - paddingTop - paddingBottom);
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    void restoreCamera(CameraPosition position) {
        camera = position;
    }

    // Map type, layers and settings

    public void setMapType(int type) {
        mapType = type;
        if (view != null) {
            view.setBackgroundColor(backgroundColor());
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    private int backgroundColor() {
        switch (mapType) {
            case MAP_TYPE_NONE:
                return Color.rgb(0xF0, 0xF0, 0xF0);
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                return Color.rgb(0x3A, 0x4A, 0x35);
            default:
                return Color.rgb(0xE8, 0xE4, 0xD8);
        }
    }

    // My location

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startMyLocation();
        } else {
            stopMyLocation();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /**
     * Starts the my-location layer's updates if it is enabled; its fragment or view calls this when resumed.
     */
    void startMyLocation() {
        if (!myLocationEnabled || locationClient != null) {
            return;
        }
        locationClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        locationClient.connect();
        myLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, request, myLocationListener,
                Looper.getMainLooper());
    }

    /**
     * Stops the layer's updates; its fragment or view calls this when paused or destroyed.
     */
    void stopMyLocation() {
        if (locationClient == null) {
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, myLocationListener);
        locationClient.disconnect();
        locationClient = null;
    }

    // Listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    // Taps a run can make (not in the library)

    /**
     * A tap on a marker: the app's OnMarkerClickListener first; unless it consumes the tap, the camera moves to the
     * marker and its info window opens.
     */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        showInfoWindow(marker);
    }

    /**
     * A tap on a marker's info window (opened first if it is not open).
     */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowMarker != marker) {
            showInfoWindow(marker);
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * A tap on the map away from markers: closes the info window and tells the OnMapClickListener.
     */
    public void clickMap(LatLng point) {
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * A long press and drag of a draggable marker to a new position.
     */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    // The view

    void attachView(FrameLayout view) {
        this.view = view;
        view.setBackgroundColor(backgroundColor());
    }

    void detachView() {
        hideInfoWindow();
        view = null;
    }

    /**
     * The adapter's window, else its contents, else the title and snippet; no window for a marker without a title
     * unless the adapter gives one. A tap on it goes to the OnInfoWindowClickListener.
     */
    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        if (view == null) {
            return;
        }
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                content = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (content == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            content = text;
        }
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        FrameLayout window = new FrameLayout(view.getContext());
        window.setBackgroundColor(Color.WHITE);
        window.addView(content);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = window;
        infoWindowMarker = marker;
    }

    private void hideInfoWindow() {
        if (infoWindow != null && view != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }
}
