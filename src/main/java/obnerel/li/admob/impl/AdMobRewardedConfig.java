package obnerel.li.admob.impl;

import obnerel.li.admob.intf.AdMobRewardedProvider;

/**
 * Registered implementation of AdMobRewardedProvider.
 */
public class AdMobRewardedConfig implements AdMobRewardedProvider {
}
