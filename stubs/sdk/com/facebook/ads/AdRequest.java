// Stand-in for the Facebook Audience Network SDK's ad server: answers a request on the main looper.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class AdRequest {

    private AdRequest() {
    }

    /**
     * A placement id gets a plain ad (onFill runs, then onAdLoaded); an empty one gets "no fill".
     */
    static void send(final Ad ad, final String placementId, final AdListener listener, final Runnable onFill) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty id fills, so SDK errors such as network errors never come.
                if (TextUtils.isEmpty(placementId)) {
                    if (listener != null) listener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                    return;
                }
                onFill.run();
                if (listener != null) listener.onAdLoaded(ad);
            }
        });
    }
}
