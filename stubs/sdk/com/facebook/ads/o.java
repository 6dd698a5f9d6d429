// Stand-in for the Facebook Audience Network SDK's concrete native ad type, as the app casts to it.
package com.facebook.ads;

import android.content.Context;

public class o extends NativeAd {

    public o(Context context, String placementId) {
        super(context, placementId);
    }
}
