/*
 * Fetches a URL's body as text for the geocoder, using a shared OkHttp client and a fixed
 * User-Agent header. The request and the read are split across two static methods linked by the
 * static response field. The one-argument requestStringFromUrl runs them in that order and yields
 * null if the call failed.
 */
package com.drabelia.android.util.geocode;

import com.drabelia.android.network.rest.VworkServiceInstance;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GeocoderNominatimHelper {
    public static final String DEFAULT_USER_AGENT = "drabeLia";

    // last response, read by getContentAsString()
    private static Response response;

    public static String requestStringFromUrl(String url){
        requestStringFromUrl(url, null);
        return getContentAsString();
    }

    public static void requestStringFromUrl(String url, String contentType){
        OkHttpClient okClient = VworkServiceInstance.getSimpleOk3();

        // Clearing this first makes a failed call leave null rather than the previous call's
        // response.
        response = null;

        try {

            final Request.Builder builder
                    = new Request.Builder()
                    .url(url);

                builder
                        .addHeader("User-Agent", DEFAULT_USER_AGENT)
                        ;

            final Request request = builder.build();

            response = okClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public static String getContentAsString() {

        try {
            if (response == null) {
                return null;
            }
            // Reading the body consumes it, so each stored response can be turned into text only
            // once.
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
