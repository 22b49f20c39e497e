// Stand-in for the OpenStreetMap Nominatim geocoder the app's util/geocode/GeocoderNominatim calls
// (search?q= and reverse?lat=&lon=, format=json): answers from the addresses this server knows
// (customers' contacts, assets and job steps, with their coordinates), in Nominatim's JSON form.
package com.drabelia.stubserver;

import com.drabelia.stubserver.Router.Call;
import com.drabelia.stubserver.Router.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.drabelia.stubserver.Store.dbl;
import static com.drabelia.stubserver.Store.obj;
import static com.drabelia.stubserver.Store.str;

final class Nominatim {

    /** A reverse lookup finds the nearest known address no farther than this. */
    private static final double REVERSE_RADIUS_METRES = 1000;

    private static final Pattern STREET = Pattern.compile("(\\d+\\w*)\\s+(.+)");
    private static final Pattern TOWN = Pattern.compile("(.*?)\\s*(\\d{4,})");

    private Nominatim() {
    }

    /** The known addresses, each once. */
    private static Iterable<JsonObject> places(Call c) {
        Map<String, JsonObject> places = new LinkedHashMap<>();
        for (JsonObject place : Catalog.places(c)) {
            places.putIfAbsent(str(place, "address"), place);
        }
        return places.values();
    }

    /** GET search?q=&limit=[&viewbox=left,top,right,bottom&bounded=1]: the addresses holding every word of q. */
    static JsonElement search(Call c) {
        if (c.query("q") == null) {
            throw new HttpError(400, "Nothing to search for");
        }
        String[] words = c.query("q").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        int limit = c.query("limit") == null ? 10 : Integer.parseInt(c.query("limit"));
        double[] box = null;
        if (c.query("viewbox") != null && "1".equals(c.query("bounded"))) {
            String[] sides = c.query("viewbox").split(",");
            box = new double[4];
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(sides[i]);
            }
        }
        JsonArray results = new JsonArray();
        for (JsonObject place : places(c)) {
            String address = str(place, "address").toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= address.contains(word);
            }
            double lat = dbl(place, "latitude");
            double lon = dbl(place, "longitude");
            boolean inBox = box == null || (lon >= Math.min(box[0], box[2]) && lon <= Math.max(box[0], box[2])
                    && lat >= Math.min(box[1], box[3]) && lat <= Math.max(box[1], box[3]));
            if (all && inBox && results.size() < limit) {
                results.add(result(place));
            }
        }
        return results;
    }

    /** GET reverse?lat=&lon=: the nearest known address, or Nominatim's error when none is near. */
    static JsonElement reverse(Call c) {
        double lat = Double.parseDouble(c.query("lat"));
        double lon = Double.parseDouble(c.query("lon"));
        JsonObject nearest = null;
        double best = REVERSE_RADIUS_METRES;
        for (JsonObject place : places(c)) {
            double north = (dbl(place, "latitude") - lat) * 111320;
            double east = (dbl(place, "longitude") - lon) * 111320 * Math.cos(Math.toRadians(lat));
            double distance = Math.sqrt(north * north + east * east);
            if (distance <= best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest == null ? obj("error", "Unable to geocode") : result(nearest);
    }

    /**
     * One place as Nominatim gives it: lat and lon as text, display_name, and the address parts read
     * from the formatted address, e.g. "8 Depot Lane, Penrose, Auckland 1061": house_number 8, road
     * Depot Lane, suburb Penrose, city Auckland, postcode 1061.
     */
    private static JsonObject result(JsonObject place) {
        String formatted = str(place, "address");
        String[] parts = formatted.split(",\\s*");
        JsonObject address = new JsonObject();
        Matcher street = STREET.matcher(parts[0]);
        if (street.matches()) {
            address.addProperty("house_number", street.group(1));
            address.addProperty("road", street.group(2));
        } else {
            address.addProperty("road", parts[0]);
        }
        if (parts.length > 2) {
            address.addProperty("suburb", String.join(", ", Arrays.copyOfRange(parts, 1, parts.length - 1)));
        }
        if (parts.length > 1) {
            Matcher town = TOWN.matcher(parts[parts.length - 1]);
            if (town.matches()) {
                address.addProperty("city", town.group(1));
                address.addProperty("postcode", town.group(2));
            } else {
                address.addProperty("city", parts[parts.length - 1]);
            }
        }
        return obj("lat", str(place, "latitude"), "lon", str(place, "longitude"), "display_name", formatted,
                "address", address);
    }
}
