// Stand-in for the dispatch server's job endpoints: the job list, a job, its updates (confirmation,
// reassignment, rescheduling, pause events, notes, custom fields, hazards, declaration
// signatures, multipart images), steps, the invoice, emailed reports, proof of delivery and new
// jobs made from a template.
package com.drabelia.stubserver;

import com.drabelia.stubserver.Router.Call;
import com.drabelia.stubserver.Router.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import static com.drabelia.stubserver.Store.array;
import static com.drabelia.stubserver.Store.bool;
import static com.drabelia.stubserver.Store.byId;
import static com.drabelia.stubserver.Store.children;
import static com.drabelia.stubserver.Store.copy;
import static com.drabelia.stubserver.Store.lng;
import static com.drabelia.stubserver.Store.now;
import static com.drabelia.stubserver.Store.obj;
import static com.drabelia.stubserver.Store.str;

final class Jobs {

    private Jobs() {
    }

    /** A worker sees the jobs assigned to them and every template (prototype) job. */
    private static boolean isVisible(Call c, JsonObject job) {
        return bool(job, "is_prototype") || Long.valueOf(c.userId()).equals(lng(job, "user_id"));
    }

    static JsonObject visible(Call c, long id) {
        JsonObject job = byId(c.store.list("jobs"), id);
        if (job == null || !isVisible(c, job)) {
            throw new HttpError(404, "Job " + id + " not found");
        }
        return job;
    }

    static JsonObject invoiceOf(JsonObject job) {
        if (!(job.get("invoice") instanceof JsonObject)) {
            throw new HttpError(404, "Job " + str(job, "id") + " has no invoice");
        }
        return job.getAsJsonObject("invoice");
    }

    static JsonElement list(Call c) {
        JsonArray jobs = new JsonArray();
        for (JsonElement job : c.store.list("jobs")) {
            if (isVisible(c, job.getAsJsonObject())) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    static JsonElement show(Call c) {
        return visible(c, c.id());
    }

    /** PUT jobs/{id}(.json): every job update the app sends, as JSON or multipart. */
    static JsonElement update(Call c) {
        JsonObject stored = visible(c, c.id());
        JsonObject job = stored.deepCopy();
        JsonObject a = c.body("job");
        if (a.has("cell_point_date") || a.has("planned_start_at") || a.has("planned_duration")) {
            c.need("edit_job");
        }
        copy(a, job, "cell_point_date", "planned_start_at", "planned_duration", "has_acknowledged_hazards");
        String confirmation = str(a, "confirmation");
        if (confirmation != null) {
            c.need("confirm_job");
            if (!confirmation.equals("accepted") && !confirmation.equals("declined")) {
                throw new HttpError(422, "Confirmation must be accepted or declined");
            }
            job.addProperty("confirmation", confirmation);
            job.add("auto_decline_period", JsonNull.INSTANCE);
        }
        if (a.has("canned_response_id")) {
            c.need("reasons_for_decline");
            JsonObject reason = byId(c.store.list("canned_responses"), a.get("canned_response_id").getAsLong());
            if (reason == null) {
                throw new HttpError(422, "Unknown reason for decline");
            }
            job.addProperty("decline_reason", str(reason, "value"));
        }
        if (a.has("user_id")) {
            c.need("mobile_jobs_assign");
            Long worker = lng(a, "user_id");
            if (worker == null || byId(c.store.list("workers"), worker) == null) {
                throw new HttpError(422, "Unknown worker");
            }
            job.addProperty("user_id", worker);
            job.addProperty("confirmation", "pending");
        }
        for (JsonElement e : array(a, "events")) {
            JsonObject event = e.getAsJsonObject();
            if ("pause".equals(str(event, "type"))) {
                job.addProperty("is_paused", true);
                job.addProperty("paused_at", event.has("effective_at") ? str(event, "effective_at") : now());
            } else if ("unpause".equals(str(event, "type"))) {
                job.addProperty("is_paused", false);
                job.add("paused_at", JsonNull.INSTANCE);
            } else {
                throw new HttpError(422, "Unknown event type " + str(event, "type"));
            }
        }
        for (JsonElement e : array(a, "notes_attributes")) {
            JsonObject n = e.getAsJsonObject();
            JsonObject note = upsert(c, children(job, "notes"), n,
                    obj("created_at", now(), "created_by_user_id", c.userId()));
            if (note != null) {
                copy(n, note, "body");
            }
        }
        for (JsonElement e : array(a, "custom_fields_attributes")) {
            JsonObject fa = e.getAsJsonObject();
            JsonObject field = jobField(job, lng(fa, "id"));
            if (field == null) {
                throw new HttpError(422, "Unknown custom field " + str(fa, "id"));
            }
            setField(c, field, fa);
        }
        applyHazards(c, job, array(a, "hazards_attributes"));
        for (JsonElement e : array(a, "declaration_signatures_attributes")) {
            JsonObject sa = e.getAsJsonObject();
            JsonObject signature = upsert(c, children(job, "hazard_signatures"), sa, obj("permission", "optional"));
            if (signature != null) {
                copy(sa, signature, "signed_by_name");
                if (sa.has("signature")) {
                    signature.add("value", sa.get("signature"));
                }
            }
        }
        return commit(c, stored, job);
    }

    /** Puts the changed copy in place of the stored job: a rejected update changes nothing. */
    private static JsonObject commit(Call c, JsonObject stored, JsonObject changed) {
        JsonArray jobs = c.store.list("jobs");
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i) == stored) {
                jobs.set(i, changed);
            }
        }
        changed.addProperty("updated_at", now());
        return changed;
    }

    /**
     * Finds the child named by the attributes' id (else uuid); "_destroy" removes it (null is
     * returned); otherwise a missing one is made from fresh with a new id and a uuid.
     */
    private static JsonObject upsert(Call c, JsonArray list, JsonObject attrs, JsonObject fresh) {
        // Devices send 0 from a primitive long for a record the server has not seen yet.
        Long id = Long.valueOf(0).equals(lng(attrs, "id")) ? null : lng(attrs, "id");
        JsonObject record = id != null ? byId(list, id) : Store.byKey(list, "uuid", str(attrs, "uuid"));
        if (id != null && record == null) {
            throw new HttpError(422, "No record with id " + id);
        }
        if (bool(attrs, "_destroy")) {
            if (record != null) {
                list.remove(record);
            }
            return null;
        }
        if (record == null) {
            record = fresh;
            record.addProperty("id", c.store.nextId());
            record.addProperty("uuid", attrs.has("uuid") ? str(attrs, "uuid") : Store.uuid());
            list.add(record);
        }
        return record;
    }

    /** A job custom field or a custom field of one of the job's hazards. */
    private static JsonObject jobField(JsonObject job, Long id) {
        JsonObject field = byId(array(job, "custom_fields"), id);
        for (JsonElement hazard : array(job, "hazards")) {
            field = field != null ? field : byId(array(hazard.getAsJsonObject(), "custom_fields"), id);
        }
        return field;
    }

    /** Value changes, and an uploaded file ("data", a multipart part) or attachment_id. */
    private static void setField(Call c, JsonObject field, JsonObject attrs) {
        copy(attrs, field, "value", "multiple_values", "has_multiple_values");
        Long attachmentId = attrs.has("data") ? lng(attrs, "data") : lng(attrs, "attachment_id");
        if (attachmentId != null) {
            JsonObject attachment = c.store.attachment(attachmentId);
            if (attachment == null) {
                throw new HttpError(422, "Unknown attachment " + attachmentId);
            }
            field.addProperty("attachment_id", attachmentId);
            field.addProperty("attachment_type", str(attachment, "content_type"));
            field.addProperty("attachment_pending", false);
        }
    }

    private static void applyHazards(Call c, JsonObject job, JsonArray hazardsAttributes) {
        for (JsonElement e : hazardsAttributes) {
            JsonObject h = e.getAsJsonObject();
            JsonObject hazard = upsert(c, children(job, "hazards"), h, obj("order", null,
                    "created_by_user_id", c.userId(), "is_prototype", false,
                    "fields", new JsonArray(), "custom_fields", new JsonArray()));
            if (hazard == null) {
                continue;
            }
            copy(h, hazard, "description", "order");
            for (JsonElement f : array(h, "fields_attributes")) {
                JsonObject fa = f.getAsJsonObject();
                JsonObject field = upsert(c, children(hazard, "fields"), fa, obj("pick_list_items", null));
                if (field != null) {
                    copy(fa, field, "label", "value", "order");
                    if (fa.has("field_type")) {
                        field.add("type", fa.get("field_type"));
                    }
                }
            }
            for (JsonElement f : array(h, "custom_fields_attributes")) {
                JsonObject fa = f.getAsJsonObject();
                JsonArray fields = children(hazard, "custom_fields");
                JsonObject field = byId(fields, lng(fa, "id"));
                if (field == null) {
                    // A new hazard's field: a copy of the hazard template's field it names.
                    field = templateField(c, lng(fa, "id"));
                    field = field != null ? field.deepCopy() : obj("label", str(fa, "label"),
                            "type", str(fa, "field_type"), "order", lng(fa, "order"), "required", false,
                            "read_only", false, "hidden", false, "value", "");
                    field.addProperty("id", c.store.nextId());
                    fields.add(field);
                }
                setField(c, field, fa);
            }
        }
    }

    private static JsonObject templateField(Call c, Long id) {
        for (JsonElement template : c.store.list("hazard_templates")) {
            JsonObject field = byId(array(template.getAsJsonObject(), "custom_fields"), id);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /** PUT complete_step / un_complete_step with a StepCompletion body. */
    static JsonElement step(Call c, boolean complete) {
        JsonObject job = visible(c, c.id());
        JsonObject a = c.body.getAsJsonObject();
        JsonObject step = byId(array(job, "steps"), lng(a, "step_id"));
        if (step == null) {
            throw new HttpError(422, "Unknown step " + str(a, "step_id"));
        }
        if (complete) {
            step.addProperty("completed_at", a.has("completed_at") ? str(a, "completed_at") : now());
        } else {
            step.add("completed_at", JsonNull.INSTANCE);
        }
        job.addProperty("updated_at", now());
        return job;
    }

    static JsonElement invoice(Call c) {
        JsonObject stored = visible(c, c.id());
        JsonObject job = stored.deepCopy();
        JsonObject invoice = invoiceOf(job);
        JsonObject a = c.body("invoice");
        JsonArray items = array(a, "line_items_attributes");
        if ((a.has("description") && !bool(invoice, "description_editable"))
                || (a.has("tax_rate") && !bool(invoice, "tax_rate_editable"))
                || (items.size() > 0 && !bool(invoice, "line_items_editable"))) {
            throw new HttpError(422, "This part of the invoice can't be edited");
        }
        copy(a, invoice, "description", "tax_rate");
        for (JsonElement e : items) {
            JsonObject la = e.getAsJsonObject();
            JsonObject item = upsert(c, children(invoice, "line_items"), la, obj("worker_permissions", "edit_all",
                    "requested_quantity", 0, "actual_quantity", 0, "unit_cost", 0,
                    "duration_line_item", false, "distance_line_item", false));
            if (item != null) {
                copy(la, item, "code", "description", "requested_quantity", "actual_quantity", "unit_cost", "notes");
            }
        }
        commit(c, stored, job);
        return obj("invoice", invoice);
    }

    /** PUT invoice/email.json and email_receipt: records who the report went to. */
    static JsonElement email(Call c, String report) {
        JsonObject job = visible(c, c.id());
        if (report.equals("invoice")) {
            invoiceOf(job);
        }
        String emails = str(c.body.getAsJsonObject(), "emails");
        if (emails == null || emails.trim().isEmpty()) {
            throw new HttpError(422, "Enter at least one email address");
        }
        JsonObject sent = obj("report", report, "emails", emails.trim(), "sent_at", now(), "user_id", c.userId());
        children(job, "emails_sent").add(sent);
        return sent;
    }

    static JsonElement postProofOfDelivery(Call c) {
        JsonObject job = visible(c, c.id());
        JsonObject a = c.body("proof_of_delivery");
        if (lng(a, "data") == null) {
            throw new HttpError(422, "Proof of delivery needs an image");
        }
        JsonObject pod = obj("attachment_id", lng(a, "data"), "signed_at", str(a, "signed_at"), "signed_by", str(a, "signed_by"));
        job.add("proof_of_delivery", pod);
        job.addProperty("updated_at", now());
        return pod;
    }

    static JsonElement deleteProofOfDelivery(Call c) {
        JsonObject job = visible(c, c.id());
        if (!(job.get("proof_of_delivery") instanceof JsonObject)) {
            throw new HttpError(404, "Job has no proof of delivery");
        }
        job.remove("proof_of_delivery");
        job.addProperty("updated_at", now());
        return job;
    }

    /** POST jobs.json: a NewJob body, with an optional new customer, made from its template. */
    static JsonElement create(Call c) {
        JsonObject a = c.body("job");
        JsonObject template = byId(c.store.list("jobs"), lng(a, "template_id"));
        if (template == null || !bool(template, "is_prototype")) {
            throw new HttpError(422, "Unknown template " + str(a, "template_id"));
        }
        long id = c.store.nextId();
        Long chosen = lng(a, "user_id");
        long worker = chosen != null ? chosen : c.userId();
        if (worker != c.userId()) {
            c.need("mobile_jobs_assign");
        }
        if (byId(c.store.list("workers"), worker) == null) {
            throw new HttpError(422, "Unknown worker");
        }
        JsonObject job = obj("id", id, "display_id", "J-" + id, "created_at", now(), "updated_at", now(),
                "user_id", worker, "confirmation", worker == c.userId() ? "accepted" : "pending",
                "template_name", str(template, "template_name"), "is_prototype", false,
                "is_quote", bool(a, "is_quote"), "is_incident", bool(a, "is_incident"),
                "enable_hazards", bool(a, "enable_hazards"), "is_paused", false, "is_canceled", false,
                "has_acknowledged_hazards", false, "planned_start_at", null, "planned_duration", null,
                "parent_job_id", null, "group_ids", array(a, "group_ids"), "tags", array(template, "tags"),
                "customer_id", null, "customer_name", null, "asset_id", 0, "asset_name", null,
                "label_1", str(template, "label_1"), "label_2", str(template, "label_2"), "label_3", str(template, "label_3"),
                "equipments", new JsonArray(), "conditions", new JsonArray(), "hazard_signatures", new JsonArray(),
                "hazards", new JsonArray(), "notes", new JsonArray(), "depends_on", new JsonArray(), "periods", new JsonArray());
        copy(a, job, "planned_start_at", "planned_duration", "parent_job_id", "use_asset_location_step_id");
        // The job list places a job on its cell_point_date: the planned start, else when it was made.
        job.add("cell_point_date", job.get("planned_start_at").isJsonNull() ? job.get("created_at") : job.get("planned_start_at"));

        JsonObject customer = a.has("customer_attributes") ? newCustomer(c, a.getAsJsonObject("customer_attributes"))
                : a.has("customer_id") ? byId(c.store.list("customers"), lng(a, "customer_id")) : null;
        if (customer == null && a.has("customer_id")) {
            throw new HttpError(422, "Unknown customer");
        }
        if (customer != null) {
            job.add("customer_id", customer.get("id"));
            job.add("customer_name", customer.get("name"));
        }
        if (a.has("asset_id")) {
            JsonObject asset = byId(c.store.list("assets"), lng(a, "asset_id"));
            if (asset == null) {
                throw new HttpError(422, "Unknown asset");
            }
            job.add("asset_id", asset.get("id"));
            job.add("asset_name", asset.get("name"));
        }

        JsonArray steps = new JsonArray();
        for (JsonElement e : array(a, "steps_attributes")) {
            JsonObject sa = e.getAsJsonObject();
            JsonObject location = sa.getAsJsonObject("location_attributes");
            steps.add(obj("id", c.store.nextId(), "name", str(sa, "step_type"), "order", steps.size(),
                    "formatted_address", str(location, "formatted_address"),
                    "latitude", location == null ? null : location.get("lat"),
                    "longitude", location == null ? null : location.get("lng"),
                    "completed_at", sa.get("completed_at"), "hazards_confirmation", bool(sa, "hazards_confirmation")));
        }
        job.add("steps", steps.size() > 0 ? steps : renumber(c, array(template, "steps")));
        // The list's labels, composed as the data file's jobs have them: "J-5 Service call", "Customer, 1 Street".
        JsonArray jobSteps = job.getAsJsonArray("steps");
        String place = jobSteps.size() == 0 ? null : str(jobSteps.get(0).getAsJsonObject(), "formatted_address");
        job.addProperty("label_1", str(job, "display_id") + " " + str(template, "template_name"));
        if (str(job, "customer_name") != null) {
            job.addProperty("label_2", str(job, "customer_name") + (place == null ? "" : ", " + place.split(",")[0]));
        }

        JsonArray fields = new JsonArray();
        for (JsonElement e : array(a, "custom_fields_attributes")) {
            JsonObject fa = e.getAsJsonObject();
            // Each field keeps its template field's settings (pick list items...), matched by label.
            JsonObject field = Store.byKey(array(template, "custom_fields"), "label", str(fa, "label"));
            field = field != null ? field.deepCopy() : obj("required", false, "read_only", false, "hidden", false);
            copy(fa, field, "label", "pick_list_id", "order", "section_id");
            field.add("type", fa.get("field_type"));
            field.addProperty("id", c.store.nextId());
            setField(c, field, fa);
            fields.add(field);
        }
        job.add("custom_fields", fields.size() > 0 ? fields : renumber(c, array(template, "custom_fields")));

        // NewHazard ids are the device's own, never this server's: each one is a new hazard.
        JsonArray hazards = array(a, "hazards_attributes");
        for (JsonElement h : hazards) {
            for (JsonElement f : array(h.getAsJsonObject(), "fields_attributes")) {
                f.getAsJsonObject().remove("id");
            }
        }
        applyHazards(c, job, hazards);
        if (a.has("customer_attributes")) {
            c.store.list("customers").add(customer);
        }
        c.store.list("jobs").add(job);
        return job;
    }

    /** Copies of a template's steps or fields with ids of their own. */
    private static JsonArray renumber(Call c, JsonArray records) {
        JsonArray copies = new JsonArray();
        for (JsonElement e : records) {
            JsonObject copy = e.getAsJsonObject().deepCopy();
            copy.addProperty("id", c.store.nextId());
            copies.add(copy);
        }
        return copies;
    }

    private static JsonObject newCustomer(Call c, JsonObject a) {
        String name = str(a, "name");
        if (name == null || name.trim().isEmpty()) {
            throw new HttpError(422, "Customer name can't be blank");
        }
        JsonObject customer = obj("id", c.store.nextId(), "name", name.trim(), "third_party_id", str(a, "third_party_id"),
                "notes", str(a, "notes"), "updated_at", now());
        for (String kind : new String[] {"delivery", "billing"}) {
            JsonObject contact = a.getAsJsonObject(kind + "_contact_attributes");
            if (contact != null) {
                contact = contact.deepCopy();
                JsonElement location = contact.remove("location_attributes");
                contact.add("location", location == null ? JsonNull.INSTANCE : location);
                customer.add(kind + "_contact", contact);
            }
        }
        return customer;
    }
}
