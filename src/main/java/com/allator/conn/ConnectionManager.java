package com.allator.conn;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Holds the one OkHttpClient all loaders share. It is built on first use and never shut down.
 */
public class ConnectionManager {

    /**
     * Base URL (for example http://127.0.0.1:8080) that replaces the scheme, host and port of
     * every request when set. Without it the hosts written in the loaders are used.
     */
    public static final String SERVER_PROPERTY = "allator.server";

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                // Read on every request, so the server may be changed while the client lives.
                String server = System.getProperty(SERVER_PROPERTY);
                HttpUrl base = server != null ? HttpUrl.parse(server) : null;
                if (base != null) {
                    HttpUrl url = request.url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            }).build();
        }
        return client;
    }

    /**
     * Cancels the queued and running calls. The client stays usable for later calls.
     */
    public static void cancel() {
        getClient().dispatcher().cancelAll();
    }

    /**
     * The stream is read only when the body is written, so the caller may still query it (for
     * example available()) after this call. The length is unknown, so the body goes out chunked.
     * The stream is closed once written.
     */
    public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }
        };
    }
}
