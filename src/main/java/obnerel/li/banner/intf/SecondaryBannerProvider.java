package obnerel.li.banner.intf;

import obnerel.li.framework.api.AdProviderListener;

/**
 * Registered provider type; no code calls a member of it.
 */
public interface SecondaryBannerProvider extends AdProviderListener {
}
