// Stand-in for the Google Mobile Ads SDK's ad server: answers a request on the main looper.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Unlike the SDK's public AdRequest, built with AdRequest.Builder and passed to loadAd, this is
 * internal and loadAd takes none.
 */
final class AdRequest {
    static final int ERROR_CODE_INTERNAL_ERROR = 0;
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * An ad unit id gets a plain ad (onFill runs, then onAdLoaded); an empty one gets "no fill", and
     * any request before MobileAds.initialize an internal error.
     */
    static void send(final String adUnitId, final AdListener listener, final Runnable onFill) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!MobileAds.isInitialized()) {
                    if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_INTERNAL_ERROR);
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                    return;
                }
                onFill.run();
                if (listener != null) listener.onAdLoaded();
            }
        });
    }
}
