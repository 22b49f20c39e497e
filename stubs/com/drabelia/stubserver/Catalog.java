// Stand-in for the dispatch server's account and reference endpoints: user session (sign-in and
// token check), shifts, devices, telemetry, customers, assets, price books (list, stream,
// paginated), hazard templates, canned responses, customer/asset/place search and attachments.
package com.drabelia.stubserver;

import com.drabelia.stubserver.Router.Binary;
import com.drabelia.stubserver.Router.Call;
import com.drabelia.stubserver.Router.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.drabelia.stubserver.Store.array;
import static com.drabelia.stubserver.Store.byId;
import static com.drabelia.stubserver.Store.byKey;
import static com.drabelia.stubserver.Store.copy;
import static com.drabelia.stubserver.Store.dbl;
import static com.drabelia.stubserver.Store.now;
import static com.drabelia.stubserver.Store.obj;
import static com.drabelia.stubserver.Store.str;

final class Catalog {

    private static final List<String> ATTACHMENT_SIZES = Arrays.asList("thumbnail", "large", "original");

    private Catalog() {
    }

    // ---- user session ----

    static JsonElement signIn(Call c) {
        JsonObject a = c.body("user_session");
        JsonObject user = c.store.userByEmail(str(a, "email"));
        if (user == null || !str(user, "password").equals(str(a, "password"))) {
            throw new HttpError(422, "Invalid email or password");
        }
        return session(c.store, user, c.store.newToken(user));
    }

    static JsonElement currentSession(Call c) {
        return session(c.store, c.user, c.token);
    }

    private static JsonObject session(Store store, JsonObject user, String token) {
        JsonObject session = obj("id", user.get("id"), "name", user.get("name"), "email", user.get("email"),
                "single_access_token", token, "permissions", user.get("permissions"));
        for (String key : new String[] {"account", "mobile_versions", "workers", "groups", "partners",
                "messages", "messaging_contacts", "tags"}) {
            if (store.data.has(key)) {
                session.add(key, store.data.get(key));
            }
        }
        return session;
    }

    // ---- shifts, devices, telemetry ----

    private static JsonObject shift(Call c) {
        if (!(c.user.get("shift") instanceof JsonObject)) {
            c.user.add("shift", obj("shift_on", true, "end_at", null, "updated_at", now()));
        }
        return c.user.getAsJsonObject("shift");
    }

    static JsonElement shifts(Call c) {
        JsonArray shifts = new JsonArray();
        shifts.add(shift(c));
        return shifts;
    }

    static JsonElement changeShift(Call c) {
        JsonObject a = c.body("shift");
        String action = str(a, "action");
        if (!"on".equals(action) && !"off".equals(action)) {
            throw new HttpError(422, "Shift action must be on or off");
        }
        JsonObject shift = shift(c);
        shift.addProperty("shift_on", action.equals("on"));
        shift.add("end_at", action.equals("off") ? a.get("device_time_end_at") : null);
        shift.addProperty("updated_at", a.has("device_time_start_at") ? str(a, "device_time_start_at") : now());
        return shift;
    }

    static JsonElement putDevice(Call c) {
        JsonObject a = c.body("device");
        JsonObject device = byKey(c.store.list("devices"), "installation_id", c.path("id"));
        if (device == null) {
            device = obj("installation_id", c.path("id"));
            c.store.list("devices").add(device);
        }
        // Signing out sends a device without a token, which stops pushes to it.
        device.add("token", a.get("token"));
        device.addProperty("user_id", c.userId());
        device.addProperty("updated_at", now());
        return device;
    }

    static JsonElement telemetry(Call c) {
        JsonObject octane = c.body.getAsJsonObject();
        JsonArray beacons = array(octane, "beacons");
        for (JsonElement beacon : beacons) {
            JsonObject position = beacon.getAsJsonObject().deepCopy();
            position.add("device_id", octane.getAsJsonObject("header").get("device_id"));
            Store.children(c.user, "positions").add(position);
            c.user.add("last_position", position);
        }
        return obj("received", beacons.size());
    }

    // ---- reference lists ----

    static Router.Handler list(final String key) {
        return c -> c.store.list(key);
    }

    private static JsonObject pricebook(Call c) {
        JsonObject pricebook = byId(c.store.list("pricebooks"), c.id());
        if (pricebook == null) {
            throw new HttpError(404, "Price book " + c.id() + " not found");
        }
        return pricebook;
    }

    private static JsonObject header(JsonObject pricebook) {
        JsonObject header = new JsonObject();
        copy(pricebook, header, "id", "name", "description", "updated_at");
        return header;
    }

    static JsonElement pricebooks(Call c) {
        JsonArray headers = new JsonArray();
        for (JsonElement pricebook : c.store.list("pricebooks")) {
            headers.add(header(pricebook.getAsJsonObject()));
        }
        return headers;
    }

    /** The whole book, or with ?changed_since= only the items changed or deleted since then. */
    static JsonElement streamPricebook(Call c) {
        JsonObject pricebook = pricebook(c);
        String sinceText = c.query("changed_since");
        Date since = sinceText == null ? null : Store.parseDate(sinceText);
        if (sinceText != null && since == null) {
            throw new HttpError(422, "changed_since is not a date");
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : array(pricebook, "items")) {
            JsonObject item = e.getAsJsonObject();
            Date changed = Store.parseDate(item.has("deleted_at") && !item.get("deleted_at").isJsonNull()
                    ? str(item, "deleted_at") : str(item, "updated_at"));
            boolean deleted = item.has("deleted_at") && !item.get("deleted_at").isJsonNull();
            if (since == null ? !deleted : changed != null && changed.after(since)) {
                items.add(item);
            }
        }
        JsonObject out = header(pricebook);
        out.addProperty("is_delta", since != null);
        out.add("items", items);
        return out;
    }

    static JsonElement pricebookPage(Call c) {
        JsonObject pricebook = pricebook(c);
        long page = c.query("page") == null ? 1 : Long.parseLong(c.query("page"));
        if (page < 1) {
            throw new HttpError(422, "page starts at 1");
        }
        List<JsonElement> live = new ArrayList<>();
        for (JsonElement item : array(pricebook, "items")) {
            if (str(item.getAsJsonObject(), "deleted_at") == null) {
                live.add(item);
            }
        }
        int size = Messaging.pageSize(c);
        JsonArray items = new JsonArray();
        for (int i = (int) ((page - 1) * size); i < live.size() && i < page * size; i++) {
            items.add(live.get(i));
        }
        JsonObject out = header(pricebook);
        out.add("items", items);
        return obj("pagination", obj("page", page, "per_page", size,
                "total_pages", Math.max(1, (live.size() + size - 1) / size), "total_objects", live.size()),
                "pricebook", out);
    }

    // ---- search ----

    private static boolean matches(String query, String... values) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (String v : values) {
            if (v != null && v.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    /** A customer's delivery location, else its billing location. */
    private static JsonObject location(JsonObject customer) {
        for (String contact : new String[] {"delivery_contact", "billing_contact"}) {
            JsonElement c = customer.get(contact);
            if (c instanceof JsonObject && c.getAsJsonObject().get("location") instanceof JsonObject) {
                return c.getAsJsonObject().getAsJsonObject("location");
            }
        }
        return null;
    }

    static JsonElement searchCustomers(Call c) {
        JsonArray results = new JsonArray();
        for (JsonElement e : c.store.list("customers")) {
            JsonObject customer = e.getAsJsonObject();
            JsonObject location = location(customer);
            JsonObject delivery = customer.get("delivery_contact") instanceof JsonObject ? customer.getAsJsonObject("delivery_contact") : null;
            if (matches(c.query("search"), str(customer, "name"), str(customer, "third_party_id"),
                    str(location, "formatted_address"), str(delivery, "first_name"), str(delivery, "last_name"), str(delivery, "email"))) {
                results.add(obj("id", customer.get("id"), "name", customer.get("name"),
                        "address", str(location, "formatted_address"),
                        "lat", location == null ? null : location.get("lat"), "lng", location == null ? null : location.get("lng")));
            }
        }
        return results;
    }

    static JsonElement searchAssets(Call c) {
        JsonArray results = new JsonArray();
        for (JsonElement e : c.store.list("assets")) {
            JsonObject asset = e.getAsJsonObject();
            JsonObject customer = byId(c.store.list("customers"), Store.lng(asset, "customer_id"));
            if (matches(c.query("search"), str(asset, "name"), str(asset, "address"), str(asset, "third_party_id"), str(customer, "name"))) {
                JsonObject result = asset.deepCopy();
                result.addProperty("customer_name", str(customer, "name"));
                results.add(result);
            }
        }
        return results;
    }

    /** Every address the server knows: customers' contacts, assets and job steps. */
    static List<JsonObject> places(Call c) {
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement e : c.store.list("customers")) {
            for (String contact : new String[] {"delivery_contact", "billing_contact"}) {
                JsonElement ct = e.getAsJsonObject().get(contact);
                JsonElement location = ct instanceof JsonObject ? ct.getAsJsonObject().get("location") : null;
                if (location instanceof JsonObject) {
                    JsonObject l = location.getAsJsonObject();
                    places.add(obj("address", l.get("formatted_address"), "latitude", l.get("lat"), "longitude", l.get("lng")));
                }
            }
        }
        for (JsonElement e : c.store.list("assets")) {
            JsonObject a = e.getAsJsonObject();
            places.add(obj("address", a.get("address"), "latitude", a.get("lat"), "longitude", a.get("lng")));
        }
        for (JsonElement job : c.store.list("jobs")) {
            for (JsonElement e : array(job.getAsJsonObject(), "steps")) {
                JsonObject s = e.getAsJsonObject();
                places.add(obj("address", s.get("formatted_address"), "latitude", s.get("latitude"), "longitude", s.get("longitude")));
            }
        }
        places.removeIf(p -> str(p, "address") == null || str(p, "latitude") == null || str(p, "longitude") == null);
        return places;
    }

    /** ?address= (within ?bounds=lat,lng|lat,lng when given) or the place nearest ?lat=&lng=. */
    static JsonElement searchPlaces(Call c) {
        JsonObject best = null;
        if (c.query("address") != null) {
            double[] b = null;
            if (c.query("bounds") != null) {
                String[] corners = c.query("bounds").split("[|,]");
                b = new double[4];
                for (int i = 0; i < 4; i++) {
                    b[i] = Double.parseDouble(corners[i]);
                }
            }
            for (JsonObject place : places(c)) {
                double lat = dbl(place, "latitude");
                double lng = dbl(place, "longitude");
                boolean inBounds = b == null || (lat >= b[0] && lat <= b[2] && lng >= b[1] && lng <= b[3]);
                if (best == null && inBounds && matches(c.query("address"), str(place, "address"))) {
                    best = place;
                }
            }
        } else if (c.query("lat") != null && c.query("lng") != null) {
            double lat = Double.parseDouble(c.query("lat"));
            double lng = Double.parseDouble(c.query("lng"));
            double bestDistance = Double.MAX_VALUE;
            for (JsonObject place : places(c)) {
                double d = Math.pow(dbl(place, "latitude") - lat, 2) + Math.pow(dbl(place, "longitude") - lng, 2);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = place;
                }
            }
        } else {
            throw new HttpError(422, "Give an address, or lat and lng");
        }
        if (best == null) {
            throw new HttpError(404, "No place found");
        }
        return best;
    }

    // ---- attachments ----

    static JsonElement postAttachment(Call c) {
        Long id = c.body.isJsonObject() ? Store.lng(c.body.getAsJsonObject(), "file") : null;
        if (id == null || c.store.attachment(id) == null) {
            throw new HttpError(422, "Attach a file");
        }
        return obj("id", id);
    }

    static Object getAttachment(Call c) {
        JsonObject attachment = c.store.attachment(c.id());
        if (attachment == null || !ATTACHMENT_SIZES.contains(c.path("size"))) {
            throw new HttpError(404, "Attachment not found");
        }
        return new Binary(str(attachment, "content_type"), Store.attachmentBytes(attachment));
    }
}
