/*
 * One call carries the request's URL, headers, body and a result typed as
 * AdMobInterstitialProvider.
 */
package obnerel.li.network.api;

import java.util.Map;

import obnerel.li.admob.intf.AdMobInterstitialProvider;

/**
 * Answer of an asynchronous AdMobBannerProvider request, on the main looper; result is never null.
 */
public interface RequestCallback {
    void onResponse(String url, Map<String, String> headers, Object body, AdMobInterstitialProvider result);
}
