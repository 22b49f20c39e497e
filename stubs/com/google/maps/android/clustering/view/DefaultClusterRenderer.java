// Stand-in for android-maps-utils' DefaultClusterRenderer (0.4.x): renders every item as its own marker (no grouping),
// built from MarkerOptions at the item's position passed through onBeforeClusterItemRendered; markers of items already
// shown are kept.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<T, Marker> markers = new LinkedHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /**
     * Items are never grouped here, so this hook is not reached; subclasses may still override it.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /**
     * Left to subclasses, as in the library: the marker gets the item's position only.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Removes the markers of items that are gone and adds one for each new item.
     */
    public void render(Collection<T> items) {
        Set<T> current = new HashSet<>(items);
        Iterator<Map.Entry<T, Marker>> shown = markers.entrySet().iterator();
        while (shown.hasNext()) {
            Map.Entry<T, Marker> entry = shown.next();
            if (!current.contains(entry.getKey())) {
                entry.getValue().remove();
                shown.remove();
            }
        }
        for (T item : items) {
            if (!markers.containsKey(item)) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                markers.put(item, map.addMarker(options));
            }
        }
    }

    public void removeMarkers() {
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
    }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : markers.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }
}
