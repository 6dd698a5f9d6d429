/*
 * Implements AdSceneConfig and declares no members of its own.
 */
package obnerel.ads.config;

import obnerel.li.ad.api.AdSceneConfig;

public class NativeConfig implements AdSceneConfig {
}
