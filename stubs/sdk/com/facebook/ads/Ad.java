// Stand-in for the Facebook Audience Network SDK's ad type: something that loads once per loadAd.
package com.facebook.ads;

/**
 * Unlike the SDK's Ad, this has no destroy.
 */
public interface Ad {

    void setAdListener(AdListener listener);

    void loadAd();
}
