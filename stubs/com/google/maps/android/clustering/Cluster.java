// Stand-in for android-maps-utils' Cluster: a group of items shown as one marker (the stand-in renderer shows every
// item on its own, so it makes none).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
