// Stand-in for the dispatch server's PDF reports: jobs/{id}/invoice.pdf (the invoice or quote with
// its line items and totals) and jobs/{id}/pdf_receipt.pdf (the job status report), drawn with
// PDFBox from the job's current data.
package com.drabelia.stubserver;

import com.drabelia.stubserver.Router.Binary;
import com.drabelia.stubserver.Router.Call;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.drabelia.stubserver.Store.array;
import static com.drabelia.stubserver.Store.bool;
import static com.drabelia.stubserver.Store.dbl;
import static com.drabelia.stubserver.Store.str;

final class Pdfs {

    private static final int LINES_PER_PAGE = 48;

    private Pdfs() {
    }

    static Object invoice(Call c) throws IOException {
        JsonObject job = Jobs.visible(c, c.id());
        JsonObject invoice = Jobs.invoiceOf(job);
        boolean quote = bool(job, "is_quote");
        String currency = String.valueOf(str(c.store.data.getAsJsonObject("account"), "currency_symbol"));
        List<String> lines = new ArrayList<>();
        lines.add((quote ? "Quote " : "Invoice ") + str(invoice, "number") + " for job " + str(job, "display_id"));
        lines.add("Customer: " + str(job, "customer_name"));
        lines.add("Description: " + str(invoice, "description"));
        lines.add("");
        double subtotal = 0;
        for (JsonElement e : array(invoice, "line_items")) {
            JsonObject item = e.getAsJsonObject();
            double quantity = dbl(item, quote ? "requested_quantity" : "actual_quantity");
            double price = quantity * dbl(item, "unit_cost");
            subtotal += price;
            lines.add(String.format("%-10s %-40s %8.2f x %s%.2f = %s%.2f", str(item, "code"), str(item, "description"),
                    quantity, currency, dbl(item, "unit_cost"), currency, price));
        }
        double taxRate = dbl(invoice, "tax_rate");
        double tax = subtotal * taxRate / 100;
        lines.add("");
        lines.add(String.format("Subtotal: %s%.2f", currency, subtotal));
        lines.add(String.format("Tax (%.2f%%): %s%.2f", taxRate, currency, tax));
        lines.add(String.format("Total: %s%.2f", currency, subtotal + tax));
        return new Binary("application/pdf", render(str(c.store.data.getAsJsonObject("account"), "name"), lines));
    }

    static Object receipt(Call c) throws IOException {
        JsonObject job = Jobs.visible(c, c.id());
        List<String> lines = new ArrayList<>();
        lines.add("Job status report: " + str(job, "display_id") + " (" + str(job, "template_name") + ")");
        lines.add("Customer: " + str(job, "customer_name"));
        lines.add("Planned start: " + str(job, "planned_start_at"));
        lines.add("Confirmation: " + str(job, "confirmation") + (bool(job, "is_paused") ? ", paused" : ""));
        lines.add("");
        lines.add("Steps:");
        for (JsonElement e : array(job, "steps")) {
            JsonObject step = e.getAsJsonObject();
            String done = str(step, "completed_at");
            lines.add("  " + str(step, "name") + " - " + str(step, "formatted_address")
                    + (done == null ? " - not completed" : " - completed " + done));
        }
        lines.add("Fields:");
        for (JsonElement e : array(job, "custom_fields")) {
            JsonObject field = e.getAsJsonObject();
            if (!"section_header".equals(str(field, "type"))) {
                lines.add("  " + str(field, "label") + ": " + fieldText(field));
            }
        }
        lines.add("Notes:");
        for (JsonElement e : array(job, "notes")) {
            lines.add("  " + str(e.getAsJsonObject(), "created_at") + " " + str(e.getAsJsonObject(), "body"));
        }
        JsonObject pod = job.get("proof_of_delivery") instanceof JsonObject ? job.getAsJsonObject("proof_of_delivery") : null;
        lines.add(pod == null ? "No proof of delivery" : "Signed by " + str(pod, "signed_by") + " at " + str(pod, "signed_at"));
        return new Binary("application/pdf", render(str(c.store.data.getAsJsonObject("account"), "name"), lines));
    }

    private static String fieldText(JsonObject field) {
        String value = str(field, "value");
        if (field.has("attachment_id") && !field.get("attachment_id").isJsonNull()) {
            return "attachment " + str(field, "attachment_id");
        }
        if (field.has("has_multiple_values") && bool(field, "has_multiple_values")) {
            return String.valueOf(field.get("multiple_values"));
        }
        if ("signature".equals(str(field, "type")) && value != null && value.startsWith("{")) {
            return "signed by " + str(JsonParser.parseString(value).getAsJsonObject(), "signed_by");
        }
        return value == null ? "" : value;
    }

    private static byte[] render(String heading, List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int first = 0; first == 0 || first < lines.size(); first += LINES_PER_PAGE) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA_BOLD, 14);
                    content.newLineAtOffset(50, 790);
                    content.showText(printable(heading));
                    content.setFont(PDType1Font.HELVETICA, 10);
                    content.setLeading(15);
                    content.newLine();
                    for (int i = first; i < lines.size() && i < first + LINES_PER_PAGE; i++) {
                        content.newLine();
                        content.showText(printable(lines.get(i)));
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The standard fonts only encode Latin-1 text; anything else prints as "?". */
    private static String printable(String text) {
        String s = String.valueOf(text).replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
        return s.length() > 110 ? s.substring(0, 110) : s;
    }
}
