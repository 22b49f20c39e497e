// Stand-in for android-maps-utils' ClusterManager (0.4.x): keeps its items and, on cluster() (also run by setRenderer
// and by a camera zoom change), has its renderer put one marker per item on the GoogleMap. Set as the map's camera,
// marker and info window listener, it routes an info window tap on an item's marker to the item listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private CameraPosition previousCameraPosition;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * Shown on the next cluster().
     */
    public void addItem(T item) {
        items.add(item);
    }

    /**
     * Forgets the items; their markers go on the next cluster().
     */
    public void clearItems() {
        items.clear();
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.removeMarkers();
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    public void cluster() {
        renderer.render(items);
    }

    /**
     * As in the library, a pan or tilt keeps the markers; a zoom change clusters again.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        CameraPosition current = map.getCameraPosition();
        if (previousCameraPosition != null && previousCameraPosition.zoom == current.zoom) {
            return;
        }
        previousCameraPosition = current;
        cluster();
    }

    /**
     * No item or cluster click listener is taken, so the tap is not consumed and the map opens the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
