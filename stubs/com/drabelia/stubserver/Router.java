// Stand-in for the dispatch server's HTTP front (its Rails-style routing): matches the paths of
// the app's VworkService, checks ?user_credentials= (or the multipart part / telemetry session),
// reads JSON, gzip and multipart bodies, and answers errors as {"base": ["message"]}.
package com.drabelia.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class Router implements HttpHandler {

    interface Handler {
        Object handle(Call call) throws IOException;
    }

    /** Ends a request with this status and {"base": [message]}. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply that is not JSON. */
    static final class Binary {
        final String type;
        final byte[] bytes;

        Binary(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request as the handlers see it: the caller, path and query values, and the body. */
    static final class Call {
        final Store store;
        final JsonObject user;
        final String token;
        final JsonElement body;
        private final Map<String, String> path;
        private final Map<String, String> query;

        Call(Store store, JsonObject user, String token, Map<String, String> path, Map<String, String> query, JsonElement body) {
            this.store = store;
            this.user = user;
            this.token = token;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String path(String name) {
            return path.get(name);
        }

        long id() {
            try {
                return Long.parseLong(path.get("id"));
            } catch (NumberFormatException e) {
                throw new HttpError(404, "Not found");
            }
        }

        String query(String name) {
            return query.get(name);
        }

        long userId() {
            return user.get("id").getAsLong();
        }

        /** The object under key in the JSON body, e.g. "job" of {"job": {...}}. */
        JsonObject body(String key) {
            if (body.isJsonObject() && body.getAsJsonObject().get(key) instanceof JsonObject) {
                return body.getAsJsonObject().getAsJsonObject(key);
            }
            throw new HttpError(422, "Missing " + key);
        }

        void need(String permission) {
            if (!Store.contains(user.getAsJsonArray("permissions"), permission)) {
                throw new HttpError(422, "You are not permitted to do this (" + permission + ")");
            }
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean open;
        final String permission;
        final Handler handler;

        Route(String method, String path, boolean open, String permission, Handler handler) {
            this.method = method;
            this.open = open;
            this.permission = permission;
            this.handler = handler;
            // "{id}" matches one path segment up to a dot, so "jobs/{id}" never takes "7.json".
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/.]+)");
                names.add(m.group(1));
                last = m.end();
            }
            this.pattern = Pattern.compile(regex.append(Pattern.quote(path.substring(last))).toString());
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern DISPOSITION_VALUE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    Router(Store store) {
        this.store = store;
    }

    /** A route for a signed-in caller; permission (may be null) must be in the user's list. */
    Router route(String method, String path, String permission, Handler handler) {
        routes.add(new Route(method, path, false, permission, handler));
        return this;
    }

    /** A route anyone may call (signing in). */
    Router open(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, null, handler));
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = dispatch(exchange);
        } catch (HttpError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (JsonParseException | IllegalStateException | ClassCastException
                | NumberFormatException | UnsupportedOperationException e) {
            status = 400;
            reply = error("Malformed request: " + e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = error(e.toString());
        }
        byte[] bytes;
        String type;
        if (reply instanceof Binary) {
            bytes = ((Binary) reply).bytes;
            type = ((Binary) reply).type;
        } else {
            bytes = GSON.toJson(reply == null ? new JsonObject() : (JsonElement) reply).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(rawPath);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches()) {
                continue;
            }
            Map<String, String> path = new HashMap<>();
            for (int i = 0; i < route.names.size(); i++) {
                path.put(route.names.get(i), decode(m.group(i + 1)));
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }

            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] raw = in.readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            List<Part> parts = contentType.startsWith("multipart/")
                    ? parseMultipart(raw, contentType.substring(contentType.indexOf("boundary=") + 9)) : null;
            JsonElement json = parts != null || raw.length == 0
                    ? JsonNull.INSTANCE : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));

            // The telemetry post carries its token as header.session; attachments as a part.
            String token = query.get("user_credentials");
            if (token == null && parts != null) {
                for (Part part : parts) {
                    token = part.name.equals("user_credentials") ? part.text() : token;
                }
            }
            if (token == null && json.isJsonObject()) {
                token = Store.str(json.getAsJsonObject().getAsJsonObject("header"), "session");
            }
            JsonObject user = route.open ? null : store.userByToken(token);
            if (!route.open && user == null) {
                throw new HttpError(403, "Invalid or expired credentials");
            }
            JsonElement body = Store.normalizeDates(parts == null ? json : nest(parts));
            Call call = new Call(store, user, token, path, query, body);
            if (route.permission != null) {
                call.need(route.permission);
            }
            return route.handler.handle(call);
        }
        throw new HttpError(404, "Not found: " + exchange.getRequestMethod() + " " + rawPath);
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        error.add("base", messages);
        return error;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- multipart/form-data, as Retrofit 1.9's MultipartTypedOutput writes it ----

    private static final class Part {
        final String name;
        final String fileName;
        final String type;
        final byte[] bytes;

        Part(String name, String fileName, String type, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.type = type;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blankLine, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String name = null;
            String fileName = null;
            String type = "text/plain";
            for (String header : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-type:")) {
                    type = header.substring(13).trim();
                } else if (lower.startsWith("content-disposition:")) {
                    Matcher m = DISPOSITION_VALUE.matcher(header);
                    while (m.find()) {
                        if (m.group(1).equals("name")) {
                            name = m.group(2);
                        } else if (m.group(1).equals("filename")) {
                            fileName = m.group(2);
                        }
                    }
                }
            }
            parts.add(new Part(name, fileName, type, Arrays.copyOfRange(body, headerEnd + 4, next - 2)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Turns "job[custom_fields_attributes][][id]"-style part names into nested JSON the way Rails
     * does, so multipart and JSON updates take one path. A file part becomes the id of a stored
     * attachment; JSON-typed parts (Retrofit's Long and Double parts) become JSON values.
     */
    private JsonObject nest(List<Part> parts) {
        JsonObject root = new JsonObject();
        for (Part part : parts) {
            JsonElement value;
            if (part.fileName != null) {
                value = new JsonPrimitive(store.addAttachment(part.type, part.bytes));
            } else if (part.type.contains("json")) {
                value = JsonParser.parseString(part.text());
            } else {
                value = new JsonPrimitive(part.text());
            }
            List<String> keys = new ArrayList<>();
            Matcher m = Pattern.compile("^([^\\[]+)|\\[([^\\]]*)\\]").matcher(part.name);
            while (m.find()) {
                keys.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            put(root, keys, 0, value);
        }
        return root;
    }

    private static void put(JsonElement node, List<String> keys, int i, JsonElement value) {
        String key = keys.get(i);
        boolean last = i == keys.size() - 1;
        if (key.isEmpty()) {
            JsonArray array = node.getAsJsonArray();
            if (last) {
                array.add(value);
                return;
            }
            // "[]" continues the last entry unless that entry already holds the rest of the name.
            JsonElement tail = array.size() == 0 ? null : array.get(array.size() - 1);
            if (tail == null || hasPath(tail, keys, i + 1)) {
                tail = new JsonObject();
                array.add(tail);
            }
            put(tail, keys, i + 1, value);
        } else {
            JsonObject object = node.getAsJsonObject();
            if (last) {
                object.add(key, value);
                return;
            }
            if (!object.has(key)) {
                object.add(key, keys.get(i + 1).isEmpty() ? new JsonArray() : new JsonObject());
            }
            put(object.get(key), keys, i + 1, value);
        }
    }

    private static boolean hasPath(JsonElement node, List<String> keys, int i) {
        if (i == keys.size()) {
            return true;
        }
        if (keys.get(i).isEmpty()) {
            JsonArray array = node.getAsJsonArray();
            return array.size() > 0 && hasPath(array.get(array.size() - 1), keys, i + 1);
        }
        return node.isJsonObject() && node.getAsJsonObject().has(keys.get(i))
                && hasPath(node.getAsJsonObject().get(keys.get(i)), keys, i + 1);
    }
}
