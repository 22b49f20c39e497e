/*
 * Shows up to 500 geocoded customers as clustered markers on a Google map and returns the customer
 * whose info window is tapped as the activity result. onResume queries the customers into a
 * cursor, then asks the map fragment for its map. Once the map is ready, setUpMap fills a
 * ClusterManager from that cursor, places the camera and wires the click listeners. Location and
 * external-storage permissions go through the PermissionsDispatcher helper, which calls the
 * annotated methods according to the user's answer. An offline layer built from tile files in the
 * external Maps directory can be toggled over the map, hiding the regular base map while it shows.
 */
package com.drabelia.android.ui.jobcreator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomerDao;
import com.drabelia.android.model.Customer;
import com.drabelia.android.ui.TrackedActionBarActivity;
import com.drabelia.android.util.MbTilesTileProvider;
import com.drabelia.android.util.PrefsHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * An activity for displaying the selectable customers on a map.
 */
@RuntimePermissions
public class SelectCustomerMapActivity extends TrackedActionBarActivity {

    private static final String TAG = "vwork.SelectCustomerMapActivity";

    public static final String EXTRA_SELECTED_CUSTOMER_ID = "extra_selected_customer_id";

    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private Cursor customersCursor;
    private SelectCustomerDialogFragment.CustomerSelectedListener listener;
    private PrefsHelper prefs;
    private boolean hasInteracted = false;
    /**
     * Stays -1 when the launching intent gives no id.
     */
    private int selectedCustomer = -1;
    /**
     * Null until checkForTileOverlay finds offline tiles; whether it is set decides if the layer
     * button toggles the layer or requests storage access.
     */
    private TileOverlay tileOverlay;
    private ArrayList<CustomerMarker> markers;
    private MbTilesTileProvider offlineTileProvider;
    /**
     * Created by the first setUpMap call and reused, with its items cleared, by later ones.
     */
    private ClusterManager<CustomerMarker> clusterManager;
    /**
     * Set once location permission is denied, so later setUpMap calls stop asking.
     */
    private boolean locationPermissionDenied = false;

    @BindView(R.id.toggle_offline_layer_button) ImageButton offlineLayerButton;

    public void setListener(SelectCustomerDialogFragment.CustomerSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_map_activity);
        ButterKnife.bind(this);

        offlineLayerButton.setVisibility(View.VISIBLE);
        // The button starts visible and is hidden only when storage can already be read and no
        // offline tiles exist, so without the permission a tap can still request it. Before
        // Android M, the manifest grant is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Actions that require this permission are allowed...
            File tileDirectory = new File(Environment.getExternalStorageDirectory(), "Maps/");
            if (MbTilesTileProvider.hasOfflineTiles(tileDirectory.getAbsolutePath())) {
                offlineLayerButton.setVisibility(View.VISIBLE);
            } else {
                offlineLayerButton.setVisibility(View.GONE);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(getResources().getDrawable(R.drawable.logo));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.title_activity_select_customer_map);

        prefs = new PrefsHelper(this);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Read as an int, with -1 when the extra is absent.
            selectedCustomer = getIntent().getIntExtra(EXTRA_SELECTED_CUSTOMER_ID, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button only finishes, without setting a result.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            CustomerDao customerDao = (CustomerDao) Daos.get(Customer.class);

            QueryBuilder<Customer, Long> qb = customerDao.queryBuilder();
            // Only geocoded customers have coordinates to plot, and the limit caps the map at 500
            // rows.
            Where where = qb.where();
            where.eq("is_geocoded", true);

            qb.limit(500l);

            // The raw cursor stays open after this method and is closed in onPause.
            AndroidDatabaseResults results = (AndroidDatabaseResults) customerDao.iterator(qb.prepare()).getRawResults();
            customersCursor = results.getRawCursor();
            ConditionalLog.i(TAG, "customersCursor size: %d", customersCursor.getCount());
        } catch (SQLException e) {
            // If the query fails, the activity closes without a result and skips the map setup
            // below.
            finish();
            return;
        }

        // Runs on every resume, after the query, so setUpMap refills the ClusterManager from the
        // freshly opened cursor.
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A closed cursor is why onResume runs the query again each time.
        if (customersCursor != null && !customersCursor.isClosed()) {
            customersCursor.close();
        }
    }


    /**
     * Requests the map from the map fragment and calls {@link #setUpMap()} once it is ready.
     * Called from {@link #onResume()}.
     */
    private void setUpMapIfNeeded() {
        // getMapAsync delivers the map on the main thread; each resume registers a new callback,
        // and each callback rebuilds the markers through setUpMap.
        mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.customer_map));
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                setUpMap();
            }
        });
    }

    /**
     * Permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The dispatcher matches the request code and calls enableMyLocation, checkForTileOverlay
        // or the denial handlers below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to generated method
        SelectCustomerMapActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Called by the dispatcher only after location permission is granted.
     */
    @NeedsPermission({"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    public void enableMyLocation(GoogleMap map) {
        map.setMyLocationEnabled(true);
    }

    @OnPermissionDenied({"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    public void onLocationPermissionDenied() {
        locationPermissionDenied = true;
    }

    /**
     * Configures the map and adds a clustered marker for each geocoded customer. Tapping a
     * marker's info window returns that customer's id as the activity result.
     * <p/>
     * This should only be called when we are sure that {@link #map} is not null.
     */
    private void setUpMap() {

        // Enables the my-location layer only once location permission is granted, requesting it if
        // needed and not already denied.
        if (!locationPermissionDenied) {
            SelectCustomerMapActivityPermissionsDispatcher.enableMyLocationWithCheck(this, map);
        }
        // Traffic and the first camera position come from saved preferences; the camera choice
        // further down moves the view again.
        map.setTrafficEnabled(prefs.isTrafficView());
        if (prefs.getLastKnownLocation() != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(prefs.getLastKnownLocation(), 16.0f));
        }
        // Info windows use the custom contents layout defined below.
        map.setInfoWindowAdapter(new SelectCustomerInfoWindowAdapter());

        // Grows to cover every marker added below; it is used only when there is no last known
        // location.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        boolean hasMarkers = false;

        // Reusing one ClusterManager and clearing it keeps repeated resumes from stacking
        // duplicate markers.
        if (clusterManager == null) {
            clusterManager = new ClusterManager<CustomerMarker>(this, map);
        } else {
            clusterManager.clearItems();
        }
        // Tapping a single customer's info window returns its id as a long extra with RESULT_OK
        // and closes the activity.
        ClusterManager.OnClusterItemInfoWindowClickListener<CustomerMarker> customerMarkerOnClusterItemInfoWindowClickListener = new ClusterManager.OnClusterItemInfoWindowClickListener<CustomerMarker>() {
            @Override
            public void onClusterItemInfoWindowClick(CustomerMarker customerMarker) {
                Intent result = new Intent();
                result.putExtra(EXTRA_SELECTED_CUSTOMER_ID, customerMarker.id);
                setResult(RESULT_OK, result);
                SelectCustomerMapActivity.this.finish();
            }
        };

        // The cursor may have been read before, so it is rewound to before the first row, and
        // moveToNext then visits every row from the first.
        customersCursor.moveToPosition(-1);
        // The satellite preference selects the hybrid map (imagery with roads and labels);
        // otherwise the normal road map is used.
        map.setMapType(prefs.isSatelliteView() ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        while (customersCursor.moveToNext()) {
            CustomerMarker marker = new CustomerMarker();
            // Columns are looked up by name in the customer rows, with _id giving the id returned
            // as the result.
            marker.lat = customersCursor.getDouble(customersCursor.getColumnIndex("lat"));
            marker.lng = customersCursor.getDouble(customersCursor.getColumnIndex("lng"));
            marker.id = customersCursor.getLong(customersCursor.getColumnIndex("_id"));
            marker.name = customersCursor.getString(customersCursor.getColumnIndex("name"));
            marker.formatted_address = customersCursor.getString(customersCursor.getColumnIndex("formatted_address"));

            bounds.include(marker.getLatLng());

            clusterManager.addItem(marker);
            hasMarkers = true;

        }

        // A last known location wins, at zoom 13. Otherwise the camera fits all markers with 20 px
        // padding, passing the screen size because the map may not be laid out yet. The hasMarkers
        // guard matters because LatLngBounds.Builder.build throws when no point was included.
        LatLng lastKnownLocation = prefs.getLastKnownLocation();
        if (lastKnownLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 13.0f));
        } else if (hasMarkers) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 20));
        }

        // Routing camera, marker and info-window events to the ClusterManager lets it recluster on
        // zoom and pass item taps to the listener set next.
        map.setOnCameraChangeListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterItemInfoWindowClickListener(customerMarkerOnClusterItemInfoWindowClickListener);

        // Swaps in the renderer that gives each customer marker its title and snippet.
        clusterManager.setRenderer(new CustomMarkerClusterRenderer(this, map, clusterManager));

    }


    /**
     * With an overlay already added this only flips its visibility; otherwise it asks for storage
     * access, which leads to checkForTileOverlay.
     */
    @OnClick(R.id.toggle_offline_layer_button)
    public void onOfflineLayerButtonClicked() {
        if (tileOverlay != null) {
            tileOverlay.setVisible(!tileOverlay.isVisible());
            if (tileOverlay.isVisible()) {
                // MAP_TYPE_NONE removes the base map so only the offline tiles show; hiding the
                // layer restores the hybrid or normal map according to the satellite preference.
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                Snackbar.make(offlineLayerButton, R.string.offline_tiles_enabled, Snackbar.LENGTH_LONG).show();
            } else {
                map.setMapType(prefs.isSatelliteView() ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
                Snackbar.make(offlineLayerButton, R.string.offline_tiles_disabled, Snackbar.LENGTH_LONG).show();
            }
        } else if (map != null) {
            // Only reached once the map exists, since checkForTileOverlay adds the overlay to it.
            SelectCustomerMapActivityPermissionsDispatcher.checkForTileOverlayWithCheck(SelectCustomerMapActivity.this);
        }
    }

    /**
     * Runs once storage can be read, and builds the overlay from the Maps directory if tiles are
     * there.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void checkForTileOverlay() {
        File tileDirectory = new File(Environment.getExternalStorageDirectory(), "Maps/");
        if (MbTilesTileProvider.hasOfflineTiles(tileDirectory.getAbsolutePath())) {
            offlineTileProvider = new MbTilesTileProvider(tileDirectory.getAbsolutePath(), this);
            // zIndex 10 draws the offline tiles above tile overlays with a lower z-index.
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().
                    tileProvider(offlineTileProvider).zIndex(10));
            tileOverlay.clearTileCache();
            // Added hidden, then the toggle below shows it: invisible becomes visible, so the map
            // type switches to NONE and the enabled message appears.
            tileOverlay.setVisible(false);
            onOfflineLayerButtonClicked();
        } else {
            Snackbar.make(offlineLayerButton, R.string.no_offline_tiles, Snackbar.LENGTH_LONG).show();
        }
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void onStoragePermissionDenied() {
        // Plain denial only explains the need, so the next tap can ask again.
        Snackbar.make(offlineLayerButton, R.string.permission_offline_maps_require_storage, Snackbar.LENGTH_LONG).show();
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void onStoragePermissionNeverAsk() {
        // After "never ask again" the system shows no prompt, so the message points the user to
        // the app settings instead.
        Snackbar.make(offlineLayerButton, R.string.permission_offline_maps_require_storage_go_to_settings, Snackbar.LENGTH_LONG).show();
    }

    /**
     * One plotted customer, filled from a cursor row in setUpMap. getPosition is what the
     * clustering library reads and getLatLng feeds the camera bounds; both build a new LatLng from
     * lat and lng on each call.
     */
    public class CustomerMarker implements ClusterItem {

        public double lat;
        public double lng;
        public long id;
        public String name;
        public String formatted_address;

        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }

        public CustomerMarker() {
        }

        public LatLng getPosition() {
            return new LatLng(lat, lng);
        }

    }

    /**
     * Leaves cluster icons to the default renderer and gives each single customer marker its name
     * as title and its address as snippet, which SelectCustomerInfoWindowAdapter then shows.
     */
    static class CustomMarkerClusterRenderer extends DefaultClusterRenderer<CustomerMarker> {

        @Override
        protected void onBeforeClusterRendered(Cluster<CustomerMarker> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected void onBeforeClusterItemRendered(CustomerMarker item, MarkerOptions markerOptions) {
            markerOptions.snippet(item.formatted_address);
            markerOptions.title(item.name);
        }

        public CustomMarkerClusterRenderer(Context context, GoogleMap map, ClusterManager<CustomerMarker> clusterManager) {
            super(context, map, clusterManager);
        }
    }

    /**
     * Keeps the default info window frame, because getInfoWindow returns null, and fills it with a
     * layout showing the title, the address and a tap hint.
     */
    public class SelectCustomerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        public SelectCustomerInfoWindowAdapter() {

        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            //Without a snippet, fall back to the default info window contents.
            if (marker.getSnippet() == null) {
                return null;
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent, since the map draws the returned view itself.
            View v = inflater.inflate(R.layout.map_marker_layout, null);
            ((TextView) v.findViewById(R.id.map_marker_title)).setText(marker.getTitle());
            ((TextView) v.findViewById(R.id.map_marker_snippet)).setText(marker.getSnippet());
            ((TextView) v.findViewById(R.id.map_marker_hint_text)).setText(SelectCustomerMapActivity.this.getResources().getString(R.string.map_marker_hint_tap_to_use));
            return v;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The provider exists only after checkForTileOverlay found tiles, and closing it here
        // releases it with the activity.
        if (offlineTileProvider != null) {
            offlineTileProvider.close();
        }
    }
}
