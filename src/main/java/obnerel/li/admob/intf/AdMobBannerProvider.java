package obnerel.li.admob.intf;

import java.util.Map;

import obnerel.li.framework.api.AdProviderListener;
import obnerel.li.network.api.RequestCallback;

/**
 * HTTP client: a GET without a body, a POST with one. The result is never null; a failed request
 * gives one whose isSuccess() is false.
 */
public interface AdMobBannerProvider extends AdProviderListener {
    /**
     * Blocking request.
     */
    AdMobInterstitialProvider request(String url, Map<String, String> headers, Object body);

    /**
     * Request on a worker thread; the callback runs on the main looper. tag is the caller's
     * label of the request.
     */
    void request(String url, Map<String, String> headers, Object body, Object tag, RequestCallback callback);

    /**
     * As above, with connect and read timeouts in milliseconds and whether a cached answer may
     * be used.
     */
    void request(String url, Map<String, String> headers, Object body, Object tag, RequestCallback callback,
                 int connectTimeoutMs, int readTimeoutMs, boolean useCaches);
}
