// Stand-in for the Google Mobile Ads SDK's ad listener, told on the main looper.
package com.google.android.gms.ads;

/**
 * Has neither onAdOpened nor onAdClosed of the SDK's AdListener.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
