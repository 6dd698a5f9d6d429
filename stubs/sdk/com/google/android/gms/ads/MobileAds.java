// Stand-in for the Google Mobile Ads SDK's start-up entry point: requests fail until it has run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId = null;

    /**
     * Ignores the context, which the SDK uses to start itself.
     */
    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    static boolean isInitialized() {
        return appId != null;
    }
}
