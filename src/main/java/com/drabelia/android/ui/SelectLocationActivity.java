/*
 * Lets the user pick a location, either by tapping or dragging a pin on a Google map or by
 * searching for an address, and returns it to the caller as a LocationAttributes extra. The
 * launching intent may carry an initial location to centre on, a customer location offered as a
 * one-tap choice, and a window title. Each pin move starts GeocodeTask, which reverse-geocodes the
 * point and stores the text in address for display and for the result. SearchTask geocodes a typed
 * query, jumping straight to a single hit or showing a chooser for several. Location permission is
 * checked once the map is ready, through a dispatcher that calls setupMyLocation when granted or
 * showPermissionDeniedMessage when denied.
 */
package com.drabelia.android.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.ui.jobcreator.ChooseAddressDialogFragment;
import com.drabelia.android.util.AddressHelper;
import com.drabelia.android.util.ApiAdapterFactory;
import com.drabelia.android.util.geocode.GeocoderNominatim;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Search for an address, or select a pin from a map
 */
@RuntimePermissions
public class SelectLocationActivity extends TrackedActionBarActivity implements ChooseAddressDialogFragment.AddressSelectedListener{

    private static final String TAG = "vwork.SelectLocationActivity";

    private static final String EXTRA_ADDRESS = "address";
    /**
     * Reverse-geocoded text for the current pin, or null; GeocodeTask sets it later, so Done can
     * send the address of an earlier pin position if a lookup is still running.
     */
    private String address;

    private GoogleMap mMap;
    /**
     * Null until the first pin is placed; Done returns a point only when a pin exists.
     */
    private Marker locationMarker = null;
    private TextView geocodedAddressView;
    private LocationAttributes initialLocation;
    private LocationAttributes customerLocation;

    /**
     * Kept so the result intent echoes back every launch extra alongside the chosen location.
     */
    private Bundle launchBundle;
    private AlertDialog dialog;

    public static final String EXTRA_INITIAL_LOCATION = "initial_location";
    public static final String EXTRA_CUSTOMER_ADDRESS = "customer_address";
    public static final String EXTRA_TITLE = "window_title";
    public static final String EXTRA_RESULT_LOCATION = "location";

    /**
     * Device language combined with the mobile network's country code, passed to every geocoder
     * request.
     */
    private Locale userLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp));
        getSupportActionBar().setHomeButtonEnabled(true);

        launchBundle = getIntent().getExtras();
        // All extras are optional; with none, the title is left as it is.
        if (launchBundle != null) {
            initialLocation = (LocationAttributes) launchBundle.getParcelable(EXTRA_INITIAL_LOCATION);
            customerLocation = (LocationAttributes) launchBundle.getParcelable(EXTRA_CUSTOMER_ADDRESS);
            String title = launchBundle.getString(EXTRA_TITLE);
            if (title == null) {
                title = getString(R.string.title_activity_select_location);
            }

            getSupportActionBar().setTitle(title);
        }

        this.address = null;

        geocodedAddressView = (TextView) findViewById(R.id.select_location_geocoded_address);
        geocodedAddressView.setText("");


        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        // getNetworkCountryIso can be empty, for example with no network registered, and the
        // locale then has a language but no country.
        userLocale = new Locale(Locale.getDefault().getLanguage(), countryCodeValue);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which then calls setupMyLocation or
        // showPermissionDeniedMessage.
        SelectLocationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Creates a draggable marker on first use and moves it afterwards, pans without changing zoom,
     * then starts reverse geocoding for the new point; mMap must already be set.
     */
    public void placeMarkerAt(LatLng location){
        if(locationMarker == null){
            MarkerOptions options = new MarkerOptions().draggable(true);
            options.position(location);
            locationMarker = mMap.addMarker(options);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
        }
        else{
            locationMarker.setPosition(location);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
        }
        GeocodeTask task = new GeocodeTask();
        task.execute(location);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_location, menu);

        // The customer shortcut is hidden when no customer location was passed, so that menu
        // branch is never offered without one.
        if (customerLocation == null) {
            menu.findItem(R.id.menu_select_location_customer).setVisible(false);
        }

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Search is hidden when no geocoder is available, though its listener is still attached
        // below.
        if (!ApiAdapterFactory.getApiAdapter().isGeocoderPresent()) {
            searchItem.setVisible(false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Before the map is ready there is no visible region, and the search runs with
                // null bounds.
                LatLngBounds bounds = (mMap != null) ? mMap.getProjection().getVisibleRegion().latLngBounds
                        : null;

                SearchTask task = new SearchTask(bounds);
                task.execute(query);
                MenuItemCompat.collapseActionView(searchItem);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Do not act on character changes, only when submitted
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_location_done) {
            // Without a pin, Done finishes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            if(locationMarker != null){

                finishWithSuccess(RESULT_OK, locationMarker.getPosition(), address);
            }
            else{
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_select_location_drop_pin) {
            if (mMap != null) {
                // Drops the pin at the centre of the current camera view.
                placeMarkerAt(mMap.getCameraPosition().target);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_select_location_customer) {
            finishWithSuccess(RESULT_OK, customerLocation);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showLocations(List<Address> locations) {
        // The dialog factory takes an ArrayList, so any other list type is copied into one.
        ArrayList<Address> addresses = (locations instanceof ArrayList) ? (ArrayList<Address>) locations
                : new ArrayList<Address>(locations);

        ChooseAddressDialogFragment f = ChooseAddressDialogFragment.newInstance(addresses);
        f.setOnAddressSelectedListener(this);
        f.show(getSupportFragmentManager(), "choose_address");
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // The map is requested only while mMap is null; once the callback has stored it, later
        // resumes do nothing here.
        if (mMap == null) {
            SupportMapFragment f = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            f.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    // The permission check waits for the map because setupMyLocation uses mMap
                    // directly.
                    SelectLocationActivityPermissionsDispatcher.setupMyLocationWithCheck(SelectLocationActivity.this);
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng location) {
                            placeMarkerAt(location);
                        }

                    });
                    mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDragStart(Marker marker) {
                        }

                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            // The marker has already moved, so only the address lookup is needed,
                            // not placeMarkerAt.
                            GeocodeTask task = new GeocodeTask();
                            task.execute(marker.getPosition());
                        }

                        @Override
                        public void onMarkerDrag(Marker marker) {
                        }
                    });
                }
            });
        }
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void showPermissionDeniedMessage() {
        Snackbar.make(geocodedAddressView, R.string.select_location_permission_denied, Snackbar.LENGTH_LONG).show();
        // Without permission, the map still centres and pins the initial location if one was
        // given, at zoom 14, or at the map's maximum if that is lower.
        if (mMap != null && initialLocation != null && initialLocation.getLocation() != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    initialLocation.getLocation(),
                    Math.min(14.0f, mMap.getMaxZoomLevel())));
            placeMarkerAt(initialLocation.getLocation());
        }
    }

    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void setupMyLocation() {
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        if (initialLocation != null && initialLocation.getLocation() != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    initialLocation.getLocation(),
                    Math.min(14.0f, mMap.getMaxZoomLevel())));
            placeMarkerAt(initialLocation.getLocation());
        }else{
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocation = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lastKnownLocation == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastKnownLocation == null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (lastKnownLocation != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lastKnownLocation.getLatitude(),lastKnownLocation.getLongitude()),
                        Math.min(13.0f, mMap.getMaxZoomLevel())));
            }
        }
    }

    /**
     * Packs point and address together; address may be null if geocoding found nothing or has not
     * finished.
     */
    private void finishWithSuccess(int resultCode, LatLng location, String address) {
        LocationAttributes attr = new LocationAttributes();
        attr.setLocation(location);
        attr.setAddress(address);
        finishWithSuccess(resultCode, attr);
    }

    private void finishWithSuccess(int resultCode, LocationAttributes location) {
        Intent data = new Intent();

        // Launch extras are copied first, so the location put afterwards overwrites any launch
        // extra with the same key.
        if (launchBundle != null) {
            data.putExtras(launchBundle);
        }
        data.putExtra(EXTRA_RESULT_LOCATION, location);
        setResult(resultCode, data);
        finish();
    }

    public class GeocodeTask extends AsyncTask<LatLng,Integer,String>{
        @Override
        protected String doInBackground(LatLng... params) {


            // Runs on a worker thread and reads the geocoder service URL from preferences on each
            // run; only the first match is formatted, and no match yields null, which clears the
            // label.
            GeocoderNominatim geocoder = new GeocoderNominatim(userLocale, "drabeLia");
            geocoder.setService(App.prefs().getGeocoderUrl());
            List<Address> addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude);
            if(addresses != null && addresses.size() > 0){
                return AddressHelper.formattedAddress(addresses.get(0));
            }
            return null;
        }

        @Override
        public void onPostExecute(String result){
            address = result;
            if(address == null){
                geocodedAddressView.setText("");
            }
            else{
                geocodedAddressView.setText(address);
            }

        }
    }

    public class SearchTask extends AsyncTask<Object,Integer,List<Address>>{
        private final LatLngBounds bounds;

        public SearchTask(LatLngBounds bounds) {
            super();
            this.bounds = bounds;
        }

        @Override
        protected List<Address> doInBackground(Object... params) {
            GeocoderNominatim geocoder = new GeocoderNominatim(userLocale, "drabeLia");
            geocoder.setService(App.prefs().getGeocoderUrl());
            List<Address> addresses = geocoder.getFromLocationName((String)params[0], null, bounds);
            return addresses;
        }

        @Override
        public void onPostExecute(List<Address> addresses) {
            // Zero results show a message, exactly one result moves the pin straight there, and
            // two or more open the chooser dialog.
            if (addresses == null || addresses.size() == 0) {
                Snackbar.make(geocodedAddressView, R.string.error_no_location_available, Snackbar.LENGTH_LONG).show();
            } else if (addresses.size() == 1) {
                moveToLocation(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
            } else {
                showLocations(addresses);
            }
        }

    }


    public void moveToLocation(LatLng location) {
        // placeMarkerAt already pans; the zoom animation that follows replaces that pan and zooms
        // to 14, or to the map's maximum if that is lower.
        placeMarkerAt(location);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                location, Math.min(14.0f, mMap.getMaxZoomLevel())));
    }


    @Override
    public void onAddressSelected(Address address) {
        // Called back by ChooseAddressDialogFragment when the user picks one of several search
        // results.
        moveToLocation(new LatLng(address.getLatitude(), address.getLongitude()));
    }
}
