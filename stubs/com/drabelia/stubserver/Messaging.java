// Stand-in for the dispatch server's messaging endpoints: thread headers, a thread's messages a
// page at a time (?before=<message id>), new threads, replies, read and typing notices, archiving.
package com.drabelia.stubserver;

import com.drabelia.stubserver.Router.Call;
import com.drabelia.stubserver.Router.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.drabelia.stubserver.Store.array;
import static com.drabelia.stubserver.Store.bool;
import static com.drabelia.stubserver.Store.byId;
import static com.drabelia.stubserver.Store.byKey;
import static com.drabelia.stubserver.Store.children;
import static com.drabelia.stubserver.Store.lng;
import static com.drabelia.stubserver.Store.now;
import static com.drabelia.stubserver.Store.obj;
import static com.drabelia.stubserver.Store.str;

final class Messaging {

    private Messaging() {
    }

    /** Threads the caller takes part in (or all workers' threads) and has not archived. */
    private static boolean isVisible(Call c, JsonObject thread) {
        String me = String.valueOf(c.userId());
        boolean member = thread.getAsJsonObject("users").has(me) || me.equals(str(thread, "created_by_user_id"))
                || bool(thread, "all_workers");
        return member && !Store.contains(array(thread, "archived_by"), me);
    }

    private static JsonObject thread(Call c) {
        JsonObject thread = byKey(c.store.list("threads"), "id", c.path("id"));
        if (thread == null || !isVisible(c, thread)) {
            throw new HttpError(404, "Thread " + c.path("id") + " not found");
        }
        return thread;
    }

    /** The thread as the caller sees it, with one page of messages ending before "before". */
    private static JsonObject view(Call c, JsonObject thread, String before) {
        JsonObject out = thread.deepCopy();
        out.remove("archived_by");
        JsonArray all = array(thread, "messages");
        int end = all.size();
        if (before != null) {
            JsonObject anchor = byKey(all, "id", before);
            if (anchor == null) {
                throw new HttpError(404, "Message " + before + " not found");
            }
            end = indexOf(all, anchor);
        }
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, end - pageSize(c)); i < end; i++) {
            page.add(all.get(i));
        }
        boolean read = true;
        for (JsonElement m : all) {
            read &= m.getAsJsonObject().getAsJsonObject("read_by_users").has(String.valueOf(c.userId()));
        }
        out.add("messages", page);
        out.addProperty("read", read);
        return out;
    }

    private static int indexOf(JsonArray array, JsonElement element) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) == element) {
                return i;
            }
        }
        return -1;
    }

    static int pageSize(Call c) {
        return c.store.data.has("page_size") ? c.store.data.get("page_size").getAsInt() : 20;
    }

    static JsonElement headers(Call c) {
        JsonArray headers = new JsonArray();
        for (JsonElement e : c.store.list("threads")) {
            JsonObject thread = e.getAsJsonObject();
            if (isVisible(c, thread)) {
                headers.add(obj("id", str(thread, "id"), "job_id", thread.get("job_id"), "updated_at", thread.get("updated_at")));
            }
        }
        return headers;
    }

    static JsonElement messages(Call c) {
        return view(c, thread(c), c.query("before"));
    }

    static JsonElement create(Call c) {
        JsonObject a = c.body("messaging_thread");
        String id = str(a, "id") != null ? str(a, "id") : Store.uuid();
        JsonObject existing = byKey(c.store.list("threads"), "id", id);
        if (existing != null) {
            // A retried post of a thread that was already made.
            return view(c, existing, null);
        }
        String subject = str(a, "subject");
        if (subject == null || subject.trim().isEmpty()) {
            throw new HttpError(422, "Subject can't be blank");
        }
        Long jobId = lng(a, "job_id");
        if (jobId != null) {
            Jobs.visible(c, jobId);
        }
        JsonObject users = obj(String.valueOf(c.userId()), str(c.user, "name"));
        for (JsonElement u : array(a, "user_ids")) {
            JsonObject contact = byId(c.store.list("messaging_contacts"), u.getAsLong());
            if (contact == null) {
                throw new HttpError(422, "Unknown recipient " + u);
            }
            users.add(u.getAsString(), contact.get("name"));
        }
        Long partnerId = lng(a, "partner_id");
        if (users.size() == 1 && !bool(a, "all_dispatchers") && partnerId == null) {
            throw new HttpError(422, "Choose at least one recipient");
        }
        JsonObject thread = obj("id", id, "created_by_user_id", c.userId(), "job_id", jobId, "users", users,
                "partner_id", partnerId, "to_partner", partnerId != null, "to_partner_customer", bool(a, "to_partner_customer"),
                "subject", subject.trim(), "all_dispatchers", bool(a, "all_dispatchers"), "all_workers", false,
                "last_reply_at", null, "last_reply_user_id", null, "last_reply_user_name", null, "summary", "",
                "updated_at", now(), "messages", new JsonArray(), "archived_by", new JsonArray(), "typing", new JsonObject());
        c.store.list("threads").add(thread);
        return view(c, thread, null);
    }

    static JsonElement reply(Call c) {
        JsonObject thread = thread(c);
        JsonObject a = c.body("message");
        String id = str(a, "id") != null ? str(a, "id") : Store.uuid();
        JsonObject existing = byKey(array(thread, "messages"), "id", id);
        if (existing != null) {
            return existing;
        }
        String body = str(a, "body");
        if (body == null || body.trim().isEmpty()) {
            throw new HttpError(422, "Message can't be blank");
        }
        String name = str(c.user, "name");
        String now = now();
        JsonObject message = obj("id", id, "body", body, "from_user_id", c.userId(), "from_user_name", name,
                "thread", str(thread, "id"), "created_at", now, "server_created_at", now, "updated_at", now,
                "read_by_users", obj(String.valueOf(c.userId()), name));
        children(thread, "messages").add(message);
        thread.addProperty("last_reply_at", now);
        thread.addProperty("last_reply_user_id", c.userId());
        thread.addProperty("last_reply_user_name", name);
        thread.addProperty("summary", body.length() > 100 ? body.substring(0, 100) : body);
        thread.addProperty("updated_at", now);
        // A new message brings an archived thread back for everyone; the sender stops typing.
        thread.add("archived_by", new JsonArray());
        thread.getAsJsonObject("typing").remove(String.valueOf(c.userId()));
        return message;
    }

    static JsonElement read(Call c) {
        JsonObject thread = thread(c);
        for (JsonElement m : array(thread, "messages")) {
            m.getAsJsonObject().getAsJsonObject("read_by_users").addProperty(String.valueOf(c.userId()), str(c.user, "name"));
        }
        return view(c, thread, null);
    }

    static JsonElement typing(Call c) {
        JsonObject thread = thread(c);
        thread.getAsJsonObject("typing").addProperty(String.valueOf(c.userId()), now());
        return obj("id", str(thread, "id"), "typing", thread.get("typing"));
    }

    static JsonElement archive(Call c) {
        JsonObject thread = thread(c);
        children(thread, "archived_by").add(String.valueOf(c.userId()));
        return obj("id", str(thread, "id"), "archived", true);
    }
}
