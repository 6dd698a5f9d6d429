package obnerel.li.ad.api;

import obnerel.li.framework.api.AdProviderListener;

/**
 * Scene config type that AdRegistrySecondary registers.
 */
public interface AdSceneConfig extends AdProviderListener {
}
