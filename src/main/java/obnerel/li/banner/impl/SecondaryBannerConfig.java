package obnerel.li.banner.impl;

import obnerel.li.banner.intf.SecondaryBannerProvider;

/**
 * Registered implementation of SecondaryBannerProvider.
 */
public class SecondaryBannerConfig implements SecondaryBannerProvider {
}
