/*
 * A read-only view of one HTTP outcome; callers check isSuccess before relying on getBody.
 */
package obnerel.li.admob.intf;

import obnerel.li.framework.api.AdProviderListener;

/**
 * Result of an AdMobBannerProvider request.
 */
public interface AdMobInterstitialProvider extends AdProviderListener {
    /**
     * True when the server answered with a 2xx code and the body was read.
     */
    boolean isSuccess();

    /**
     * The full response bytes, or null when the request failed before the body was read.
     */
    byte[] getBody();

    /**
     * The HTTP code, or -1 when no answer came.
     */
    int getResponseCode();

    /**
     * The failure as text, or null.
     */
    String getException();
}
