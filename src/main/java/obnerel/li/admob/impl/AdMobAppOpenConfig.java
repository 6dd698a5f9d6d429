package obnerel.li.admob.impl;

import obnerel.li.admob.intf.AdMobAppOpenProvider;

/**
 * Registered implementation of AdMobAppOpenProvider.
 */
public class AdMobAppOpenConfig implements AdMobAppOpenProvider {
}
