// Stand-in for the dispatch server the app talks to (network/rest/VworkService.java): a small
// HTTP server on 127.0.0.1 that answers every VworkService endpoint from an in-memory data set
// loaded from a JSON file, and changes that data as the requests say. Under /nominatim/ it also
// stands in for the geocoder the app searches addresses with (Nominatim.java).
//
//   java -cp <classes>:gson-2.8.7.jar:pdfbox-2.0.37.jar:fontbox-2.0.37.jar:commons-logging-1.2.jar \
//       com.drabelia.stubserver.DispatchServer <port, 0 = any free port> <data.json>
//
// Prints "listening on <port>" once it accepts requests.
package com.drabelia.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;

public final class DispatchServer {

    private static final String V4 = "/mobile/v4";
    private static final String V3 = "/mobile/3.0";

    private DispatchServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DispatchServer <port> <data.json>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Store.load(Paths.get(args[1])));
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    static HttpServer start(int port, Store store) throws IOException {
        Router router = new Router(store)
                .open("POST", V4 + "/user_session.json", Catalog::signIn)
                .route("GET", V4 + "/user_session.json", null, Catalog::currentSession)
                .route("GET", V4 + "/shifts.json", null, Catalog::shifts)
                .route("POST", V4 + "/shifts.json", "shift_on_off_enabled", Catalog::changeShift)
                .route("PUT", V3 + "/devices/{id}.json", null, Catalog::putDevice)
                .route("POST", V4 + "/telemetry", null, Catalog::telemetry)

                .route("GET", V4 + "/customers.json", null, Catalog.list("customers"))
                .route("GET", V4 + "/customers/search.json", "mobile_customer_search", Catalog::searchCustomers)
                .route("GET", V4 + "/assets.json", null, Catalog.list("assets"))
                .route("GET", V4 + "/assets/search.json", null, Catalog::searchAssets)
                .route("GET", V4 + "/places/search.json", null, Catalog::searchPlaces)
                .route("GET", V4 + "/pricebooks.json", null, Catalog::pricebooks)
                .route("GET", V4 + "/pricebooks/{id}.json", null, Catalog::streamPricebook)
                .route("GET", V4 + "/pricebooks/{id}/paginated.json", null, Catalog::pricebookPage)
                .route("GET", V4 + "/hazards.json", null, Catalog.list("hazard_templates"))
                .route("GET", V4 + "/canned_responses.json", null, Catalog.list("canned_responses"))
                .route("POST", V4 + "/attachments", null, Catalog::postAttachment)
                .route("GET", V4 + "/attachments/{id}/{size}", null, Catalog::getAttachment)

                .route("GET", V4 + "/jobs.json", null, Jobs::list)
                .route("POST", V4 + "/jobs.json", "mobile_jobs_create", Jobs::create)
                .route("GET", V4 + "/jobs/{id}.json", null, Jobs::show)
                .route("PUT", V4 + "/jobs/{id}.json", null, Jobs::update)
                .route("PUT", V4 + "/jobs/{id}", null, Jobs::update)
                .route("PUT", V3 + "/jobs/{id}/complete_step.json", null, c -> Jobs.step(c, true))
                .route("PUT", V3 + "/jobs/{id}/un_complete_step.json", null, c -> Jobs.step(c, false))
                .route("PUT", V4 + "/jobs/{id}/invoice.json", "mobile_invoice", Jobs::invoice)
                .route("PUT", V4 + "/jobs/{id}/invoice/email.json", "mobile_invoice", c -> Jobs.email(c, "invoice"))
                .route("PUT", V4 + "/jobs/{id}/email_receipt", null, c -> Jobs.email(c, "receipt"))
                .route("POST", V4 + "/jobs/{id}/proof_of_delivery", null, Jobs::postProofOfDelivery)
                .route("DELETE", V4 + "/jobs/{id}/proof_of_delivery", null, Jobs::deleteProofOfDelivery)
                .route("GET", V4 + "/jobs/{id}/invoice.pdf", "mobile_invoice", Pdfs::invoice)
                .route("GET", V4 + "/jobs/{id}/pdf_receipt.pdf", null, Pdfs::receipt)

                .route("GET", V4 + "/threads.json", "messaging", Messaging::headers)
                .route("POST", V4 + "/threads.json", "messaging", Messaging::create)
                .route("GET", V4 + "/threads/{id}/messages.json", "messaging", Messaging::messages)
                .route("POST", V4 + "/threads/{id}/reply.json", "messaging", Messaging::reply)
                .route("POST", V4 + "/threads/{id}/read.json", "messaging", Messaging::read)
                .route("POST", V4 + "/threads/{id}/typing.json", "messaging", Messaging::typing)
                .route("POST", V4 + "/threads/{id}/archive.json", "messaging", Messaging::archive)

                // the geocoder's host (the app's geocoder_url setting): anyone may ask
                .open("GET", "/nominatim/search", Nominatim::search)
                .open("GET", "/nominatim/reverse", Nominatim::reverse);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No executor: requests are served one at a time, so the data needs no locking.
        server.createContext("/", router);
        server.start();
        return server;
    }
}
