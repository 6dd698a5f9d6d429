/*
 * Runs HTTP requests either on the caller's thread or on a cached thread pool, and returns an
 * AdMobInterstitialConfig. The asynchronous form runs send on a worker thread, then posts the
 * callback to the main looper with the original url, headers and body. send never throws; every
 * exception becomes text on the result.
 */
package obnerel.li.admob.impl;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import obnerel.li.admob.intf.AdMobBannerProvider;
import obnerel.li.admob.intf.AdMobInterstitialProvider;
import obnerel.li.network.api.RequestCallback;

/**
 * HTTP client on java.net.HttpURLConnection; a body given as byte[] is sent as is, any other as
 * its UTF-8 text.
 */
public class AdMobNativeConfig implements AdMobBannerProvider {
    /**
     * Used for both the connect and read timeouts, 15 seconds, unless the caller passes others.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * A cached pool makes a new thread when none is idle, so concurrent requests do not queue
     * behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public AdMobInterstitialProvider request(String url, Map<String, String> headers, Object body) {
        // Runs on the calling thread. On Android's main thread the network call fails with
        // NetworkOnMainThreadException, which send catches into the result.
        return send(url, headers, body, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, true);
    }

    @Override
    public void request(String url, Map<String, String> headers, Object body, Object tag, RequestCallback callback) {
        request(url, headers, body, tag, callback, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, true);
    }

    @Override
    public void request(final String url, final Map<String, String> headers, final Object body, Object tag,
                        final RequestCallback callback, final int connectTimeoutMs, final int readTimeoutMs,
                        final boolean useCaches) {
        // send runs on a pool thread, and its result is handed over through handler.post so that
        // the callback runs on the main thread.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                final AdMobInterstitialProvider result = send(url, headers, body, connectTimeoutMs, readTimeoutMs, useCaches);
                AdMobNativeConfig.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(url, headers, body, result);
                    }
                });
            }
        });
    }

    private AdMobInterstitialConfig send(String url, Map<String, String> headers, Object body,
                                         int connectTimeoutMs, int readTimeoutMs, boolean useCaches) {
        AdMobInterstitialConfig result = new AdMobInterstitialConfig();
        HttpURLConnection connection = null;
        try {
            // A malformed url or a non-HTTP scheme throws here, and the catch turns it into a
            // failed result.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(useCaches);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null body leaves the default GET. A byte[] is sent as is; any other object is sent
            // as its String.valueOf text, so 42 is sent as "42".
            if (body != null) {
                byte[] data = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            // The code is stored before the body is read, so a failure still reports it. For
            // example, a 404 makes getInputStream throw, leaving the body null and success false.
            result.responseCode = connection.getResponseCode();
            // Codes of 400 and above make getInputStream throw, so they end as failures below.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                result.body = bytes.toByteArray();
            }
            // Reached only after the whole body was read; 204/100 is 2, so 204 succeeds, while
            // 304/100 is 3, so 304 fails.
            result.success = result.responseCode / 100 == 2;
        } catch (Exception e) {
            result.exception = e.toString();
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so every connection is released.
                connection.disconnect();
            }
        }
        return result;
    }
}
