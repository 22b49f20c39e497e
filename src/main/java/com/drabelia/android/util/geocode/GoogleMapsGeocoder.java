/*
 * Looks up places through the app's places REST service instead of parsing replies itself. Each
 * call first points the places endpoint at the address built from prefsHelper, then sends the
 * query with the stored access token. It wraps the single converted PlacesResult in a list. A
 * RetrofitError is reported to Crashlytics and mapped to null, so callers must check for null.
 */
package com.drabelia.android.util.geocode;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.PlacesResult;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoogleMapsGeocoder {

    private static final String TAG = "GoogleMapsGeocoder";
    /**
     * Must be set before either lookup, since both read the endpoint and the access token from it.
     */
    public PrefsHelper prefsHelper;

    public List<PlacesResult>  getFromLocationName(String name, String countryCode, LatLngBounds bounds) {
        try {

            // Rebuilding the endpoint on every call makes it follow whatever prefsHelper holds at
            // call time.
            VworkServiceInstance.setPlacesEndpoint(HttpUtil.buildEndpoint(prefsHelper));
            // Bounds become southwest then northeast joined by a pipe, with six decimals and a dot
            // under Locale.US: southwest (1.5, 2.25) and northeast (3, 4) give
            // 1.500000,2.250000|3.000000,4.000000. Null bounds send null.
            Response response = VworkServiceInstance.getPlacesService().getPlacesFromAddress(name,
                    countryCode,
                    bounds == null ? null : String.format(Locale.US, "%f,%f|%f,%f",
                            bounds.southwest.latitude,
                            bounds.southwest.longitude,
                            bounds.northeast.latitude,
                            bounds.northeast.longitude), prefsHelper.getAccessToken());

            List<PlacesResult> placeresultList = new ArrayList<>();
            // The list holds one entry, the whole reply converted to PlacesResult.
            placeresultList.add(VworkServiceInstance.getConvertedBody(response, PlacesResult.class));

            return placeresultList;

        } catch (RetrofitError e){
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
            e.printStackTrace();
        }
        return null;
    }

    public List<PlacesResult>  getFromLocation(double latitude, double longitude) {
        try {

            VworkServiceInstance.setPlacesEndpoint(HttpUtil.buildEndpoint(prefsHelper));
            ConditionalLog.i("GoogleMapsGeocoder", "%s,%s", latitude, longitude);
            // Coordinates are sent as Double.toString text, so -36.85 goes out as -36.85.
            Response response = VworkServiceInstance
                    .getPlacesService()
                    .getPlacesFromLocation(prefsHelper.getAccessToken(),
                            String.format("%s", latitude),
                            String.format("%s", longitude));

            List<PlacesResult> placeresultList = new ArrayList<>();
            placeresultList.add(VworkServiceInstance.getConvertedBody(response, PlacesResult.class));

            return placeresultList;

        } catch (RetrofitError e){
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
            e.printStackTrace();
        }
        return null;
    }
}
