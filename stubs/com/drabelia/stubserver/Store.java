// Stand-in for the dispatch server's database: the whole data set as one in-memory JSON tree,
// loaded from the data file at start (users, account, jobs, customers, assets, price books,
// hazard templates, canned responses, messaging threads, attachments...). Never written back.
package com.drabelia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    /**
     * Dates go out as "2024-05-01T09:00:00.000+0000": the app's ISO8601Serializer on the JVM
     * reads a numeric +hhmm offset, but neither "Z" nor "+00:00".
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** Any ISO 8601 date-time the app or a test sends: with or without fraction, Z or an offset. */
    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})");

    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject data;

    private Store(JsonObject data) {
        this.data = data;
    }

    static Store load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return new Store(normalizeDates(JsonParser.parseString(text)).getAsJsonObject());
    }

    /** One id sequence for every record, so ids never clash across jobs, fields, hazards... */
    long nextId() {
        long id = data.get("next_id").getAsLong();
        data.addProperty("next_id", id + 1);
        return id;
    }

    JsonArray list(String key) {
        if (!data.has(key)) {
            data.add(key, new JsonArray());
        }
        return data.getAsJsonArray(key);
    }

    JsonObject userByToken(String token) {
        if (token == null) {
            return null;
        }
        for (JsonElement u : list("users")) {
            if (contains(u.getAsJsonObject().getAsJsonArray("tokens"), token)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject userByEmail(String email) {
        for (JsonElement u : list("users")) {
            if (email != null && email.trim().equalsIgnoreCase(str(u.getAsJsonObject(), "email"))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** Hands out a new access token for the user and keeps it next to the earlier ones. */
    String newToken(JsonObject user) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        user.getAsJsonArray("tokens").add(token.toString());
        return token.toString();
    }

    long addAttachment(String contentType, byte[] bytes) {
        JsonObject attachment = new JsonObject();
        long id = nextId();
        attachment.addProperty("id", id);
        attachment.addProperty("content_type", contentType == null ? "application/octet-stream" : contentType);
        attachment.addProperty("base64", Base64.getEncoder().encodeToString(bytes));
        attachment.addProperty("created_at", now());
        list("attachments").add(attachment);
        return id;
    }

    JsonObject attachment(long id) {
        return byId(list("attachments"), id);
    }

    static byte[] attachmentBytes(JsonObject attachment) {
        return Base64.getDecoder().decode(str(attachment, "base64"));
    }

    // ---- JSON helpers shared by the endpoint classes ----

    /** The record with this id; null for a null id or none. */
    static JsonObject byId(JsonArray records, Long id) {
        return id == null ? null : byKey(records, "id", String.valueOf(id));
    }

    static JsonObject byKey(JsonArray records, String key, String value) {
        if (records == null || value == null) {
            return null;
        }
        for (JsonElement e : records) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean contains(JsonArray values, String value) {
        return values != null && values.contains(new JsonPrimitive(value));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Long lng(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    static double dbl(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    /** The named child list of a record, created empty when the record has none yet. */
    static JsonArray children(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    /** Copies the listed keys that the request carries (nulls included) onto the record. */
    static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key));
            }
        }
    }

    /** A record from key/value pairs; values may be JSON, text, numbers, booleans or null. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    // ---- dates ----

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Parses any form ISO_DATE accepts; null when the text is no such date. */
    static Date parseDate(String text) {
        Matcher m = text == null ? null : ISO_DATE.matcher(text.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        String fraction = m.group(2) == null ? ".000" : (m.group(2) + "00").substring(0, 4);
        String zone = m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(m.group(1) + fraction + zone);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Rewrites every date string in the tree to the one form the app parses, so what the app
     * sends with "Z" comes back readable.
     */
    static JsonElement normalizeDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(normalizeDates(entry.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, normalizeDates(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Date date = parseDate(e.getAsString());
            if (date != null) {
                return new JsonPrimitive(format(date));
            }
        }
        return e;
    }
}
