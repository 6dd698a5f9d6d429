package obnerel.li.admob.impl;

import obnerel.li.admob.intf.AdMobNativeProvider;

/**
 * Registered implementation of AdMobNativeProvider.
 */
public class AdMobNativeAdConfig implements AdMobNativeProvider {
}
