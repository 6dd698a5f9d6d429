package obnerel.li.admob.impl;

import obnerel.li.admob.intf.AdMobAdapterProvider;

/**
 * Registered implementation of AdMobAdapterProvider.
 */
public class AdMobBannerConfig implements AdMobAdapterProvider {
}
