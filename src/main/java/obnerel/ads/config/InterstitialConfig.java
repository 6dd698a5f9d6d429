/*
 * Caches loaded ads per placement id and fills that cache through load chains started by request.
 * request checks for ready channels and cache room, raises loadingCounts and calls load. load
 * walks the sorted channels: start creates a Facebook or AdMob ad and reports through LoadResult,
 * and failed tries are retried after a delay. The first success or the last failure reaches
 * finish, which lowers the count, queues the ad with its channel and notifies every listener. The
 * getters and the show call later take ads out oldest first.
 */
package obnerel.ads.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import obnerel.ads.AdRegistrySecondary;
import obnerel.li.ad.api.AdChannelConfig;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.ad.api.AdListener;
import obnerel.li.core.impl.BaseObservable;

/**
 * The ad manager. Per placement id it keeps the loaded ads, at most the placement's cache count;
 * a request is accepted while the cache has room. A load tries the placement's ready channels,
 * highest priority first, each up to its retry count with its retry delay between tries, and
 * tells the listeners on the main thread how it ended.
 */
public class InterstitialConfig extends BaseObservable<AdListener> implements AdChannelConfig {
    /**
     * Used only for delayed retries, so every retried try starts on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a placement id to a queue of two-element entries {channel name, ad object}; finish
     * appends at the tail and take removes from the head.
     */
    private final Map<String, LinkedList<Object[]>> loadedAds = new HashMap<>();
    /**
     * Maps a placement id to the number of load chains still running; request adds one and finish
     * subtracts one, never going below zero.
     */
    private final Map<String, Integer> loadingCounts = new HashMap<>();

    /** The end of one try on one channel: the loaded ad, or null and an error code. */
    private interface LoadResult {
        void onResult(Object ad, int errorCode);
    }

    /**
     * The three counts return the same queue size, because ads are stored per placement id, not
     * per ad type.
     */
    @Override
    public int nativeCount(AdConfigContract contract) {
        return ads(contract).size();
    }

    @Override
    public int interstitialCount(AdConfigContract contract) {
        return ads(contract).size();
    }

    @Override
    public int bannerCount(AdConfigContract contract) {
        return ads(contract).size();
    }

    @Override
    public boolean requestNative(AdConfigContract contract) {
        return request(contract, "native");
    }

    @Override
    public boolean requestInterstitial(AdConfigContract contract) {
        return request(contract, "interstitial");
    }

    @Override
    public boolean requestBanner(AdConfigContract contract) {
        return request(contract, "banner");
    }

    @Override
    public boolean isNativeAdLoaded(AdConfigContract contract) {
        return !ads(contract).isEmpty();
    }

    @Override
    public boolean isBannerAdLoaded(AdConfigContract contract) {
        return !ads(contract).isEmpty();
    }

    @Override
    public boolean isInterstitialAvailable(AdConfigContract contract) {
        return !ads(contract).isEmpty();
    }

    @Override
    public Object getNativeAd(AdConfigContract contract) {
        return take(contract);
    }

    @Override
    public View getBannerView(AdConfigContract contract) {
        return (View) take(contract);
    }

    @Override
    public void showInterstitial(AdConfigContract contract) {
        // An empty queue gives null, which matches neither type, so nothing is shown.
        Object ad = take(contract);
        if (ad instanceof com.facebook.ads.InterstitialAd) {
            ((com.facebook.ads.InterstitialAd) ad).show();
        } else if (ad instanceof com.google.android.gms.ads.InterstitialAd) {
            ((com.google.android.gms.ads.InterstitialAd) ad).show();
        }
    }

    private List<Object[]> ads(AdConfigContract contract) {
        // A null contract reads as an empty immutable list, so counts are 0, loaded checks are
        // false and take returns null without touching the contract.
        if (contract == null) return Collections.emptyList();
        LinkedList<Object[]> ads = loadedAds.get(contract.getPlacementId());
        // The first lookup stores an empty queue under the id, so later reads and finish share the
        // same list object.
        if (ads == null) {
            ads = new LinkedList<>();
            loadedAds.put(contract.getPlacementId(), ads);
        }
        return ads;
    }

    /**
     * Hands out the oldest loaded ad and counts it as shown on its channel.
     */
    private Object take(AdConfigContract contract) {
        List<Object[]> ads = ads(contract);
        if (ads.isEmpty()) return null;
        Object[] entry = ads.remove(0);
        String channel = (String) entry[0];
        // Credits the channel that loaded this ad; for example, a shown count of 2 on admob
        // becomes 3.
        contract.setShownCount(channel, contract.getShownCount(channel) + 1);
        return entry[1];
    }

    private boolean request(AdConfigContract contract, String type) {
        if (contract == null) return false;
        List<String> channels = readyChannels(contract, type);
        if (channels.isEmpty()) return false;
        String id = contract.getPlacementId();
        int loading = loadingCounts.containsKey(id) ? loadingCounts.get(id) : 0;
        // A full cache refuses the request; for example, a cache count of 2 with 2 ads queued
        // returns false.
        if (ads(contract).size() >= contract.getCacheCount()) return false;
        // With the loads under way enough to fill the cache, the request waits for them.
        if (ads(contract).size() + loading < contract.getCacheCount()) {
            // Example: with a cache count of 3, 1 ad queued and 1 chain loading, 1+1 < 3, so a
            // chain starts and loading becomes 2. With 2 already loading it returns true and
            // starts none.
            loadingCounts.put(id, loading + 1);
            // Starts on the first channel with try 1. The -1 is replaced by the first failure's
            // code. The put above must come first, because finish reads that entry back.
            load(contract, type, channels, 0, 1, -1);
        }
        return true;
    }

    /**
     * The placement's ready channels, highest first priority first. Native ads come out as the
     * Facebook SDK's native ad that NativeAdInflater binds, so only that channel serves them.
     */
    private List<String> readyChannels(final AdConfigContract contract, String type) {
        List<String> channels = new ArrayList<>();
        for (String channel : contract.getChannels()) {
            if (!contract.isChannelReady(channel)) continue;
            // Native requests keep only the facebook channel, even when other channels are ready.
            if ("native".equals(type) && !"facebook".equals(channel)) continue;
            channels.add(channel);
        }
        // Sorts in descending order of priority. Collections.sort is stable, so channels with
        // equal priority keep the order that getChannels gave.
        Collections.sort(channels, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.compare(priority(contract, b), priority(contract, a));
            }
        });
        return channels;
    }

    private static int priority(AdConfigContract contract, String channel) {
        List<Integer> priorities = contract.getPriorities(channel);
        // Only the first listed priority counts; a null or empty list ranks as 0.
        return priorities == null || priorities.isEmpty() ? 0 : priorities.get(0);
    }

    private void load(final AdConfigContract contract, final String type, final List<String> channels,
                      final int index, final int attempt, int lastError) {
        // All channels are exhausted, so this reports a failure with the last try's error.
        if (index >= channels.size()) {
            finish(contract, null, null, lastError);
            return;
        }
        final String channel = channels.get(index);
        start(contract, type, channel, new LoadResult() {
            @Override
            public void onResult(Object ad, final int errorCode) {
                if (ad != null) {
                    finish(contract, channel, ad, 0);
                } else if (attempt < contract.getRetryCount(channel)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load(contract, type, channels, index, attempt + 1, errorCode);
                        }
                    }, contract.getRetryDelay(channel));
                } else {
                    // The next channel starts at try 1 and carries this error forward in case it
                    // is the last channel.
                    load(contract, type, channels, index + 1, 1, errorCode);
                }
            }
        });
    }

    private void start(AdConfigContract contract, String type, String channel, final LoadResult result) {
        Context context = AdRegistrySecondary.getContext();
        String unitId = contract.getChannelId(channel);
        if ("facebook".equals(channel)) {
            final Ad ad;
            if ("native".equals(type)) {
                ad = new NativeAd(context, unitId);
            } else if ("banner".equals(type)) {
                // A size that is not a Facebook AdSize, including null, falls back to
                // BANNER_HEIGHT_50.
                Object size = contract.getBannerSize(channel);
                ad = new com.facebook.ads.AdView(context, unitId,
                        size instanceof com.facebook.ads.AdSize ? (com.facebook.ads.AdSize) size : com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            } else {
                ad = new com.facebook.ads.InterstitialAd(context, unitId);
            }
            // The listener is attached before loadAd so that the outcome reaches LoadResult;
            // onAdLoaded passes the captured ad rather than its parameter.
            ad.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onAdLoaded(Ad loaded) {
                    result.onResult(ad, 0);
                }

                @Override
                public void onError(Ad failed, AdError error) {
                    result.onResult(null, error.getErrorCode());
                }
            });
            ad.loadAd();
        } else if ("banner".equals(type)) {
            Object size = contract.getBannerSize(channel);
            final com.google.android.gms.ads.AdView ad = new com.google.android.gms.ads.AdView(context, unitId,
                    size instanceof com.google.android.gms.ads.AdSize ? (com.google.android.gms.ads.AdSize) size : com.google.android.gms.ads.AdSize.BANNER);
            ad.setAdListener(admobListener(ad, result));
            ad.loadAd();
        } else {
            // Any channel other than facebook uses the AdMob classes, and every non-banner type
            // there becomes an interstitial; native requests never reach this branch.
            final com.google.android.gms.ads.InterstitialAd ad = new com.google.android.gms.ads.InterstitialAd(context, unitId);
            ad.setAdListener(admobListener(ad, result));
            ad.loadAd();
        }
    }

    /**
     * Shared by both AdMob ad kinds: it forwards the ad on load and the SDK's int error code on
     * failure.
     */
    private static com.google.android.gms.ads.AdListener admobListener(final Object ad, final LoadResult result) {
        return new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                result.onResult(ad, 0);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                result.onResult(null, errorCode);
            }
        };
    }

    private void finish(AdConfigContract contract, String channel, Object ad, int errorCode) {
        String id = contract.getPlacementId();
        // request always puts this id before a chain starts, so the entry is present; the max
        // keeps the count from going negative.
        loadingCounts.put(id, Math.max(0, loadingCounts.get(id) - 1));
        if (ad != null) {
            ads(contract).add(new Object[]{channel, ad});
        }
        // Every listener hears every finished chain of every placement, so each listener must
        // check the contract itself.
        for (AdListener listener : getListeners()) {
            if (ad != null) {
                listener.onAdLoaded(contract);
            } else {
                listener.onAdFailed(contract, errorCode);
            }
        }
    }
}
