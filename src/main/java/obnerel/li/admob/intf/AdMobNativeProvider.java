package obnerel.li.admob.intf;

import obnerel.li.framework.api.AdProviderListener;

/**
 * Registered provider type; no code calls a member of it.
 */
public interface AdMobNativeProvider extends AdProviderListener {
}
