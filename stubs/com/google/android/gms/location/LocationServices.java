// Stand-in for Google Play services' LocationServices: FusedLocationApi hands on the fixes of the platform
// LocationManager (last known fix over its providers; updates from its enabled providers, passive excepted, on the
// listener's looper), and SettingsApi reports the settings as satisfied.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocationApi();
    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            // Always reports success, whatever the request or the device's settings, unlike Play
            // services, which checks them and can report that a resolution is required or that the
            // settings cannot be changed.
            return new PendingResult<>(new LocationSettingsResult(Status.RESULT_SUCCESS));
        }
    };

    private LocationServices() {
    }

    private static final class PlatformFusedLocationApi implements FusedLocationProviderApi {
        /**
         * The platform listeners (one per provider) that forward to each app listener.
         */
        private final Map<LocationListener, List<android.location.LocationListener>> forwarders = new HashMap<>();

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // The client is not checked for a connection here, unlike Play services, which throws
            // IllegalStateException when the GoogleApiClient is not connected.
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            LocationListener listener) {
            return requestLocationUpdates(client, request, listener, Looper.myLooper());
        }

        /**
         * A new request for a listener replaces its earlier one. The fastest interval and smallest displacement are
         * the platform's minimum time and distance between fixes.
         */
        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                         final LocationListener listener, Looper looper) {
            removeLocationUpdates(client, listener);
            LocationManager manager = locationManager(client);
            List<android.location.LocationListener> registered = new ArrayList<>();
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                android.location.LocationListener forwarder = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                // The request's priority and interval never reach the platform, so each enabled
                // provider runs at its own accuracy and can deliver as often as the fastest
                // interval allows. Play services aims for the interval at the given priority
                // instead.
                manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement,
                        forwarder, looper);
                registered.add(forwarder);
            }
            forwarders.put(listener, registered);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            List<android.location.LocationListener> registered = forwarders.remove(listener);
            if (registered != null) {
                LocationManager manager = locationManager(client);
                for (android.location.LocationListener forwarder : registered) {
                    manager.removeUpdates(forwarder);
                }
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    }
}
