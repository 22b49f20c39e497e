/*
 * Builds and caches Retrofit service proxies for three separate endpoints (main, telemetry and
 * places), and rebuilds each one lazily when its endpoint changes. All three adapters share one
 * OkHttp client. That client has cookie interceptors, 90-second timeouts, a 10 MiB disk cache, and
 * an SSL context whose trust and client keys come from a keystore raw resource. Telemetry and
 * places send gzip-compressed JSON request bodies, while the main adapter uses the plain shared
 * Gson converter. Static helpers decode Retrofit responses with that shared converter and check
 * the header that marks a 304 reply.
 */
package com.drabelia.android.network.rest;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.drabelia.android.App;
import com.drabelia.android.AppConfig;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.R;
import com.drabelia.android.network.AddCookiesInterceptor;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.ReceivedCookiesInterceptor;
import com.drabelia.android.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class VworkServiceInstance {

    /**
     * Adapter for the main endpoint; get(String) rebuilds it when it is null or when the requested
     * endpoint differs from lastEndpoint.
     */
    private static RestAdapter adapterInstance;
    private static VworkService serviceInstance;

    /**
     * Endpoint that adapterInstance was built for, kept so a changed endpoint can be detected.
     */
    private static String lastEndpoint;

    /**
     * Null until setEndpoint or the first get(), which fills it from
     * HttpUtil.buildEndpoint(App.prefs()).
     */
    private static String currentEndpoint;

    private static final String userAgent = "vWork Android Client 10.11.5";

    /**
     * Only records the endpoint; the adapter and its HTTP pool are rebuilt on the next get(), not
     * here.
     */
    public static void setEndpoint(String endpoint) {
        currentEndpoint = endpoint;
    }

    private static GsonConverter gsonConverter;

    private static Cache cache;
    private static OkHttpClient ok;
    private static OkHttpClient permissiveOk;

    /**
     * Resolves the endpoint once, then delegates, so later preference changes take effect only
     * through setEndpoint.
     */
    public static VworkService get() {
        if (currentEndpoint == null) {
            setEndpoint(HttpUtil.buildEndpoint(App.prefs()));
        }
        return get(currentEndpoint);
    }

    private static RestAdapter telemetryAdapterInstance;

    private static final boolean PROXY = false;

    private static VworkService telemetryServiceInstance;

    private static String lastTelemetryEndpoint;

    private static String currentTelemetryEndpoint;

    // A request still running on a pool that a rebuild shuts down hands its reply to the callback executor, so
    // each kind keeps one callback executor for good.
    private static ExecutorService mainHttpExecutor;
    private static final ExecutorService mainCallbackExecutor = Executors.newSingleThreadExecutor();
    private static ExecutorService telemetryHttpExecutor;
    private static final ExecutorService telemetryCallbackExecutor = Executors.newSingleThreadExecutor();
    private static ExecutorService placesHttpExecutor;
    private static final ExecutorService placesCallbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * shutdown() lets tasks already queued on the old pool finish but refuses new ones; the pool
     * is null before the first build.
     */
    private static void shutdownExecutor(ExecutorService pool) {
        if (pool != null) {
            pool.shutdown();
        }
    }

    private static RestAdapter placesAdapterInstance;

    private static VworkService placesServiceInstance;

    private static String lastPlacesEndpoint;

    private static String currentPlacesEndpoint;

    public static VworkService getTelemetryService() {
        if (currentTelemetryEndpoint == null) {
            setTelemetryEndpoint(HttpUtil.buildEndpoint(App.prefs()));
        }
        return getTelemetryService(currentTelemetryEndpoint);
    }

    public static void setTelemetryEndpoint(String endpoint) {
        currentTelemetryEndpoint = endpoint;
    }

    public static VworkService getPlacesService() {
        if (currentPlacesEndpoint == null) {
            setPlacesEndpoint(HttpUtil.buildEndpoint(App.prefs()));
        }
        return getPlacesService(currentPlacesEndpoint);
    }

    public static void setPlacesEndpoint(String endpoint) {
        currentPlacesEndpoint = endpoint;
    }

    /**
     * TextUtils.equals treats two nulls as equal. Example: setTelemetryEndpoint("a") followed by
     * two calls builds once; switching to "b" shuts the old pool, starts a new 8-thread pool and
     * builds a new adapter.
     */
    private static VworkService getTelemetryService(String endpoint) {
        if (telemetryAdapterInstance == null || !TextUtils.equals(endpoint, lastTelemetryEndpoint)) {

            lastTelemetryEndpoint = endpoint;
            // Clearing the proxy forces create() below against the new adapter; otherwise the
            // proxy bound to the old endpoint would still be returned.
            telemetryServiceInstance = null;

            shutdownExecutor(telemetryHttpExecutor);
            // A fixed pool of 8 caps how many HTTP calls this adapter runs at once.
            telemetryHttpExecutor = Executors.newFixedThreadPool(8);
            Executor r = telemetryHttpExecutor;

            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setClient(new OkClient(getOkHttpClient()))
                    .setEndpoint(endpoint)
                    .setConverter(new CompressedGsonConverter(GsonInstance.getInstance()))
                    .setExecutors(r, telemetryCallbackExecutor)
                    .setLogLevel(AppConfig.RETROFIT_LOG_LEVEL)
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("User-Agent", userAgent);
                            // Declares the gzip encoding that CompressedGsonConverter.toBody
                            // applies to every request body.
                            request.addHeader("Content-Encoding", "gzip");
                        }
                    });

            telemetryAdapterInstance = builder.build();
        }

        if (telemetryServiceInstance == null) {
            telemetryServiceInstance = telemetryAdapterInstance.create(VworkService.class);
        }

        return telemetryServiceInstance;
    }


    /**
     * Same rebuild logic as the telemetry service, but with its own endpoint, adapter, pool and
     * callback executor, so changing one never rebuilds the other.
     */
    private static VworkService getPlacesService(String endpoint) {

        if (placesAdapterInstance == null || !TextUtils.equals(endpoint, lastPlacesEndpoint)) {

            lastPlacesEndpoint = endpoint;
            placesServiceInstance = null;

            shutdownExecutor(placesHttpExecutor);
            placesHttpExecutor = Executors.newFixedThreadPool(8);
            Executor r = placesHttpExecutor;

            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setClient(new OkClient(getOkHttpClient()))
                    .setEndpoint(endpoint)
                    .setConverter(new CompressedGsonConverter(GsonInstance.getInstance()))
                    .setExecutors(r, placesCallbackExecutor)
                    .setLogLevel(AppConfig.RETROFIT_LOG_LEVEL)
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("User-Agent", userAgent);
                            request.addHeader("Content-Encoding", "gzip");
                        }
                    });

            placesAdapterInstance = builder.build();
        }

        if (placesServiceInstance == null) {
            placesServiceInstance = placesAdapterInstance.create(VworkService.class);
        }

        return placesServiceInstance;
    }

    /**
     * Returns a new okhttp3 client on each call with 10-second connect and read timeouts; it
     * carries none of the cookie interceptors, cache or keystore SSL set up below.
     */
    public static okhttp3.OkHttpClient getSimpleOk3() {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        builder.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
        builder.readTimeout(10 * 1000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    private static VworkService get(String endpoint) {
        // Rebuilds on the first call or on an endpoint change, shutting down the previous HTTP
        // pool before making a new one.
        if (adapterInstance == null || !TextUtils.equals(endpoint, lastEndpoint)) {

            lastEndpoint = endpoint;
            serviceInstance = null;

            shutdownExecutor(mainHttpExecutor);
            mainHttpExecutor = Executors.newFixedThreadPool(8);

            // Unlike the other two adapters, the main one uses the shared plain converter and adds
            // only the User-Agent header, so its request bodies are sent uncompressed.
            adapterInstance = new RestAdapter.Builder()
                    .setClient(new OkClient(getOkHttpClient()))
                    .setEndpoint(endpoint)
                    .setExecutors(mainHttpExecutor, mainCallbackExecutor)
                    .setConverter(getGsonConverter())
                    .setLogLevel(AppConfig.RETROFIT_LOG_LEVEL)
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("User-Agent", userAgent);
                        }
                    }).build();
        }

        if (serviceInstance == null) {
            serviceInstance = adapterInstance.create(VworkService.class);
        }

        return serviceInstance;
    }

    /**
     * Builds the client once and returns the same instance afterwards; all three adapters share
     * its connection pool, cookies and cache.
     */
    public static OkHttpClient getOkHttpClient() {
        if (ok == null) {
            ok = new OkHttpClient();
            ok.interceptors().add(new AddCookiesInterceptor());
            ok.interceptors().add(new ReceivedCookiesInterceptor());
            ok.setConnectTimeout(90, TimeUnit.SECONDS);
            ok.setReadTimeout(90, TimeUnit.SECONDS);
            ok.setWriteTimeout(90, TimeUnit.SECONDS);
            // Goes through getCache so a cache that has been closed is replaced with a new one.
            ok.setCache(VworkServiceInstance.getCache());

            try {
                // Trust and client keys both come from the bundled keystore
                KeyStore keyStore = readKeyStore();

                SSLContext sslCtx = SSLContext.getInstance("SSL");

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Server certificates are checked against the certificates held in the loaded
                // keystore.
                tmf.init(keyStore);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                char[] password = "mysecret".toCharArray();
                // The key manager needs the store password to recover the private keys and throws
                // UnrecoverableKeyException if it cannot.
                kmf.init(keyStore, password);

                sslCtx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                ok.setSslSocketFactory(sslCtx.getSocketFactory());

                // The strict verifier requires the certificate name to match the host, and a
                // wildcard covers only one label.
                ok.setHostnameVerifier(new StrictHostnameVerifier());

            } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyManagementException | CertificateException | IOException e) {
                e.printStackTrace();
                // Any keystore or SSL setup failure is rethrown unchecked, so the caller of
                // getOkHttpClient sees it at runtime.
                throw new RuntimeException("Unable to start ssl", e);
            }
        }
        return ok;
    }

    /**
     * Same cookies, timeouts and cache as getOkHttpClient, but it keeps OkHttp's default socket
     * factory and hostname verifier instead of the keystore context.
     */
    public static OkHttpClient getPermissiveOkHttpClient() {
        if (permissiveOk == null) {
            permissiveOk = new OkHttpClient();
            permissiveOk.interceptors().add(new AddCookiesInterceptor());
            permissiveOk.interceptors().add(new ReceivedCookiesInterceptor());
            permissiveOk.setConnectTimeout(90, TimeUnit.SECONDS);
            permissiveOk.setReadTimeout(90, TimeUnit.SECONDS);
            permissiveOk.setWriteTimeout(90, TimeUnit.SECONDS);
            permissiveOk.setCache(VworkServiceInstance.getCache());
        }
        return permissiveOk;
    }

    /**
     * Recreates the cache when it is missing or closed; the size limit is 10 * 1024 * 1024 =
     * 10,485,760 bytes in the app cache directory.
     */
    public static Cache getCache() {
        if (cache == null || cache.isClosed()) {
            File dir = App.get().getCacheDir();
            cache = new Cache(dir, 10 * 1024 * 1024);
        }
        return cache;
    }

    /**
     * Loads the keystore from a raw resource using the platform default store type; the finally
     * block closes the stream even when load throws.
     */
    private static KeyStore readKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] password = "mysecret".toCharArray();
        InputStream in = null;
        try {
            in = App.get().getResources().openRawResource(R.raw.trusted);
            keyStore.load(in, password);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return keyStore;
    }

    /**
     * Created lazily and shared by the main adapter and the getConvertedBody helpers.
     */
    public static GsonConverter getGsonConverter(){
        if(gsonConverter == null) {
            gsonConverter = new GsonConverter(GsonInstance.getInstance());
        }
        return gsonConverter;
    }

    /**
     * Wraps ConversionException in RuntimeException so callers need no checked handling; the cast
     * is unchecked, so a type mismatch surfaces where the caller uses the result.
     */
    public static <T> T getConvertedBody(Response response, Type type) {
        try {
            response.getBody();
                getGsonConverter().fromBody(response.getBody(), type);
            return (T) getGsonConverter().fromBody(response.getBody(), type);
        } catch (ConversionException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T getConvertedBody(Response response, Class<T> clazz) {
        try {
            response.getBody();
                getGsonConverter().fromBody(response.getBody(), clazz);
            return (T) getGsonConverter().fromBody(response.getBody(), clazz);
        } catch (ConversionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Header equality compares name and value, so this is true only when the marker header is
     * present with exactly the value "true".
     */
    public static boolean responseIsFromCache(Response response){
        return response.getHeaders().contains(new Header(VworkCachingInterceptor.FAKE_STATUS_HEADER, "true"));
    }

    /**
     * Parses the body as a JsonObject and converts only the named member with a fresh default
     * Gson; a missing member gives a null element, which fromJson turns into null.
     */
    public static Object getResponseObject(Response response, Class myClass, String memberName){
        return new Gson().fromJson(getConvertedBody(response, JsonObject.class).get(memberName), myClass);
    }

    /**
     * Reads responses through a plain GsonConverter delegate but writes request bodies as JSON
     * compressed by Util.compress, labelled application/x-gzip.
     */
    private static class CompressedGsonConverter implements Converter {

        private GsonConverter delegate;

        private Gson gson;

        public CompressedGsonConverter(Gson gson) {
            this.delegate = new GsonConverter(gson);
            this.gson = gson;
        }

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            return delegate.fromBody(body, type);
        }

        @Override
        public TypedOutput toBody(Object object) {
            try {
                return new TypedByteArray("application/x-gzip", Util.compress(this.gson.toJson(object)));
            } catch (IOException e) {
                return null;
            }
        }
    }

    // Marks 304 responses so callers can tell they were served from cache
    static class VworkCachingInterceptor implements Interceptor {

        /**
         * Header name that responseIsFromCache looks for with the value "true".
         */
        public static final String FAKE_STATUS_HEADER = "X-Vwork-Shortcircuit";

        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            com.squareup.okhttp.Request request = chain.request();
            com.squareup.okhttp.Response response = chain.proceed(request);
            // 304 Not Modified means the stored copy is current, so the marker header tells
            // callers the body came from the cache.
            if (response.code() == 304) {
                return response.newBuilder().addHeader(FAKE_STATUS_HEADER, "true").build();
            }
            return response;
        }
    }










}
