/*
 * Passes the context and app id straight to MobileAds.initialize and does nothing else.
 */
package obnerel.li.ad.util;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class AdMobInitializer {

    public static void init(Context context, String appId) {
        MobileAds.initialize(context, appId);
    }
}
