package obnerel.li.admob.impl;

import obnerel.li.admob.intf.AdMobSplashProvider;

/**
 * Registered implementation of AdMobSplashProvider.
 */
public class AdMobSplashConfig implements AdMobSplashProvider {
}
