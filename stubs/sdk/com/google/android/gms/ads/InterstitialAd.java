// Stand-in for the Google Mobile Ads SDK's interstitial ad: show() only marks it used.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final String adUnitId;
    private AdListener listener;
    private boolean loaded = false;

    /**
     * The SDK's constructor takes only a context; its unit id is set with setAdUnitId.
     */
    public InterstitialAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdRequest.send(adUnitId, listener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    /** An ad shows once; does nothing when it is not loaded. */
    public void show() {
        loaded = false;
    }
}
