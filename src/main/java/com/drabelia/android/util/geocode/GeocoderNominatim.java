/*
 * Geocodes against a Nominatim-style HTTP service. Each lookup builds a query URL from the service
 * base, the optional key, the locale's language and the request, then fetches the text through
 * GeocoderNominatimHelper and parses it with Gson. buildAndroidAddress turns each JSON place into
 * an Android Address; reverse lookups expect one JSON object and searches expect an array. The
 * throwing overloads raise IOException for a missing reply or malformed JSON, while the two
 * interface methods log that and return null.
 */
package com.drabelia.android.util.geocode;

import android.location.Address;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.drabelia.android.ConditionalLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim implements Geocoder {
    /**
     * Base URLs must end with a slash, since the lookup methods append reverse? or search?
     * straight after them.
     */
    public static final String NOMINATIM_SERVICE_URL = "https://nominatim.openstreetmap.org/";
    public static final String MAPQUEST_SERVICE_URL = "https://open.mapquestapi.com/nominatim/v1/";
    private static final String TAG = "GeocoderNominatim";

    protected String mServiceUrl;
    /**
     * When non-null, the key becomes the first query parameter of every request.
     */
    protected String mKey;
    /**
     * When true, searches add polygon=1, which is what lets replies fill the polygonpoints extra.
     */
    protected boolean mPolygon;
    protected String mUserAgent;
    /**
     * Sets both the accept-language parameter and the locale of every Address built.
     */
    protected Locale mLocale;

    /**
     * Starts with polygons off and the public Nominatim base URL; setOptions and setService can
     * change either before later calls.
     */
    public GeocoderNominatim(Locale locale, String userAgent) {
        this.mLocale = locale;
        this.setOptions(false);
        this.setService("https://nominatim.openstreetmap.org/");
        this.mUserAgent = userAgent;
    }

    public GeocoderNominatim(String userAgent) {
        this(Locale.getDefault(), userAgent);
    }

    public void setService(String url) {
        this.mServiceUrl = url;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public void setOptions(boolean polygon) {
        this.mPolygon = polygon;
    }

    /**
     * Maps one place object onto an Address, or returns null when lat, lon or the nested address
     * object is absent. Parts missing from the address object are left unset. Data that has no
     * Address field (outline points, OSM id and type, display name) goes into the extras Bundle.
     */
    protected Address buildAndroidAddress(JsonObject jsonObject) throws JsonSyntaxException {
        Address addr = new Address(this.mLocale);
        if (!jsonObject.has("lat") || !jsonObject.has("lon") || !jsonObject.has("address")) {
            return null;
        } else {
            addr.setLatitude(jsonObject.get("lat").getAsDouble());
            addr.setLongitude(jsonObject.get("lon").getAsDouble());
            JsonObject address = jsonObject.get("address").getAsJsonObject();
            // Next free address-line index. Lines fill in a fixed order (house number, road,
            // postcode, locality, country) and skip absent parts, so with only road, city and
            // country present they land at 0, 1 and 2.
            int i = 0;
            if (address.has("house_number")) {
                addr.setAddressLine(i, address.get("house_number").getAsString());
                ++i;
            }

            if (address.has("road")) {
                addr.setAddressLine(i, address.get("road").getAsString());
                addr.setThoroughfare(address.get("road").getAsString());
                ++i;
            }

            // Suburb, county and state set only their own Address fields and never take an address
            // line.
            if (address.has("suburb")) {
                addr.setSubLocality(address.get("suburb").getAsString());
            }

            if (address.has("postcode")) {
                addr.setAddressLine(i, address.get("postcode").getAsString());
                addr.setPostalCode(address.get("postcode").getAsString());
                ++i;
            }

            // Locality falls back from city to town to village, so at most one of them is used.
            if (address.has("city")) {
                addr.setAddressLine(i, address.get("city").getAsString());
                addr.setLocality(address.get("city").getAsString());
                ++i;
            } else if (address.has("town")) {
                addr.setAddressLine(i, address.get("town").getAsString());
                addr.setLocality(address.get("town").getAsString());
                ++i;
            } else if (address.has("village")) {
                addr.setAddressLine(i, address.get("village").getAsString());
                addr.setLocality(address.get("village").getAsString());
                ++i;
            }

            if (address.has("county")) {
                addr.setSubAdminArea(address.get("county").getAsString());
            }

            if (address.has("state")) {
                addr.setAdminArea(address.get("state").getAsString());
            }

            // Country is the last line, so the index is not advanced after it.
            if (address.has("country")) {
                addr.setAddressLine(i, address.get("country").getAsString());
                addr.setCountryName(address.get("country").getAsString());
            }

            if (address.has("country_code")) {
                addr.setCountryCode(address.get("country_code").getAsString());
            }

            Bundle bundle = new Bundle();
            int index;
            // Outline points are stored as a parcelable list of GeoPoint under the polygonpoints
            // key.
            if (jsonObject.has("polygonpoints")) {
                JsonArray arr = jsonObject.get("polygonpoints").getAsJsonArray();
                ArrayList polygon = new ArrayList(arr.size());

                // each point is given as [lon, lat]
                for (index = 0; index < arr.size(); ++index) {
                    JsonArray p = arr.get(index).getAsJsonArray();
                    double lon = p.get(0).getAsDouble();
                    double lat = p.get(1).getAsDouble();
                    GeoPoint gp = new GeoPoint(lat, lon);
                    polygon.add(gp);
                }

                bundle.putParcelableArrayList("polygonpoints", polygon);
            }

            if (jsonObject.has("osm_id")) {
                bundle.putLong("osm_id", jsonObject.get("osm_id").getAsLong());
            }

            if (jsonObject.has("osm_type")) {
                bundle.putString("osm_type", jsonObject.get("osm_type").getAsString());
            }

            if (jsonObject.has("display_name")) {
                bundle.putString("display_name", jsonObject.get("display_name").getAsString());
            }

            addr.setExtras(bundle);
            return addr;
        }
    }

    @Override
    public List<Address> getFromLocation(double latitude, double longitude) {
        try {
            // A lookup failure is logged and turned into null, so interface callers must check for
            // null before using the list.
            return this.getFromLocation(latitude, longitude, 5);
        } catch (IOException e) {
            ConditionalLog.i("GeocoderNominatim","Could not connect to Nominatim %s", e);
        return null;
        }
    }

    /**
     * Reverse geocodes through the reverse endpoint and returns a list with at most one Address;
     * the list is empty when the reply lacks coordinates or an address object. A null reply or
     * unparsable JSON is raised as IOException.
     */
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        String url = this.mServiceUrl + "reverse?";
        if (this.mKey != null) {
            url = url + "key=" + this.mKey + "&";
        }

        // Coordinates are appended with Java's default double text, e.g. 48.8566 and 2.3522 give
        // lat=48.8566&lon=2.3522.
        url = url + "format=json&accept-language=" + this.mLocale.getLanguage() + "&lat=" + latitude + "&lon=" + longitude;
        String result = GeocoderNominatimHelper.requestStringFromUrl(url);
        if (result == null) {
            throw new IOException();
        } else {
            try {
                JsonParser parser = new JsonParser();
                JsonElement rootNode = parser.parse(result);
                JsonObject jsonObject = rootNode.getAsJsonObject();
                Address addr = this.buildAndroidAddress(jsonObject);
                ArrayList list = new ArrayList(1);
                if (addr != null) {
                    list.add(addr);
                }

                return list;
            } catch (JsonSyntaxException e) {
                throw new IOException();
            }
        }
    }

    /**
     * Forward geocodes free text through the search endpoint, asking for address details and at
     * most maxResults hits. Only the array entries that buildAndroidAddress can convert are kept.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude, boolean bounded) throws IOException {
        String url = this.mServiceUrl + "search?";
        if (this.mKey != null) {
            url = url + "key=" + this.mKey + "&";
        }

        url = url + "format=json&accept-language=" + this.mLocale.getLanguage() + "&addressdetails=1&limit=" + maxResults + "&q=" + URLEncoder.encode(locationName);
        // A latitude of exactly 0 on either edge means no box; the two-argument overload relies on
        // this to leave the box out. The viewbox is left, top, right, bottom: lower-left (10.0,
        // 20.0) and upper-right (11.0, 21.0) give viewbox=20.0,11.0,21.0,10.0.
        if (lowerLeftLatitude != 0.0D && upperRightLatitude != 0.0D) {
            url = url + "&viewbox=" + lowerLeftLongitude + "," + upperRightLatitude + "," + upperRightLongitude + "," + lowerLeftLatitude + "&bounded=" + (bounded ? 1 : 0);
        }

        if (this.mPolygon) {
            url = url + "&polygon=1";
        }

        String result = GeocoderNominatimHelper.requestStringFromUrl(url);
        // A null body means the request failed or returned nothing readable, and it is reported as
        // IOException.
        if (result == null) {
            throw new IOException();
        } else {
            try {
                JsonParser parser = new JsonParser();
                JsonElement rootNode = parser.parse(result);
                JsonArray jsonArray = rootNode.getAsJsonArray();
                ArrayList list = new ArrayList(jsonArray.size());

                for(int i = 0; i < jsonArray.size(); ++i) {
                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                    Address addr = this.buildAndroidAddress(jsonObject);
                    if (addr != null) {
                        list.add(addr);
                    }
                }

                return list;
            } catch (JsonSyntaxException e) {
                throw new IOException();
            }
        }
    }

    /**
     * Searches inside the given box with bounded set to 1.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
        return this.getFromLocationName(locationName, maxResults, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude, true);
    }

    /**
     * All-zero box coordinates make the search leave out the viewbox parameter.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return this.getFromLocationName(locationName, maxResults, 0.0D, 0.0D, 0.0D, 0.0D, false);
    }

   /**
    * Interface entry point: it asks for up to five results and passes the bounds as a viewbox with
    * bounded=0. Any IOException is logged and turned into null.
    */
   @Override
    public List<Address> getFromLocationName(String name, String countryCode, LatLngBounds bounds) {
        try {
            return this.getFromLocationName(name, 5, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, false);
        } catch (IOException e) {
            ConditionalLog.i("GeocoderNominatim","Error fetching location %s", e);
            return null;
        }
    }
}
