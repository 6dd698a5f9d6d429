/*
 * Callers request an ad, wait for an AdListener callback, then check the loaded flag and take the
 * ad. Each getter and the show call remove one ad, so the count for the placement drops by one
 * with every take.
 */
package obnerel.li.ad.api;

import android.view.View;

import obnerel.li.framework.api.Component;
import obnerel.li.framework.api.Observable;

/**
 * The ad manager: per placement a cache of loaded ads, filled by load requests that tell the
 * AdListeners how they ended.
 */
public interface AdChannelConfig extends Observable<AdListener>, Component {

    /** Loaded ads of the placement waiting in its cache. */
    int nativeCount(AdConfigContract contract);

    /**
     * The same queue count as nativeCount, for interstitial placements.
     */
    int interstitialCount(AdConfigContract contract);

    int bannerCount(AdConfigContract contract);

    /** Requests one more ad; true when the request was accepted (a channel is ready, the cache has room). */
    boolean requestNative(AdConfigContract contract);

    /**
     * Accepted on the same terms as requestNative.
     */
    boolean requestInterstitial(AdConfigContract contract);

    boolean requestBanner(AdConfigContract contract);

    /**
     * True while the placement's cache holds at least one ad, so a take will not return null.
     */
    boolean isNativeAdLoaded(AdConfigContract contract);

    boolean isBannerAdLoaded(AdConfigContract contract);

    boolean isInterstitialAvailable(AdConfigContract contract);

    /** Takes a loaded native ad out of the cache, or null. */
    Object getNativeAd(AdConfigContract contract);

    /** Takes a loaded banner out of the cache, or null. */
    View getBannerView(AdConfigContract contract);

    /** Takes a loaded interstitial out of the cache and shows it. */
    void showInterstitial(AdConfigContract contract);
}
