// Stand-in for Google Play services' SupportMapFragment: a Fragment whose view is a plain FrameLayout for its
// GoogleMap; getMapAsync calls back at once with the fragment's one map, or, called before the fragment is attached,
// once its view is made (the library also keeps the callbacks until its map is ready).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final String MAP_OPTIONS = "MapOptions";

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putBundle(MAP_OPTIONS, options.values);
        fragment.setArguments(args);
        return fragment;
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (getContext() == null) {
            waiting.add(callback);
            return;
        }
        callback.onMapReady(getMap());
    }

    private GoogleMap getMap() {
        if (map == null) {
            Bundle options = getArguments() != null ? getArguments().getBundle(MAP_OPTIONS) : null;
            map = new GoogleMap(requireContext(), options != null ? new GoogleMapOptions(options) : null);
        }
        return map;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getMap().attachView(view);
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(getMap());
        }
        waiting.clear();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMap().startMyLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        getMap().stopMyLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMap().detachView();
    }
}
