/*
 * Keeps a second registry with its own map, its own shared instance and its own static Context, in
 * the same lazy pattern as the primary registry. The constructor maps four interface classes to
 * their implementations, including AdConfigContract to AdConfig. AdConfig reads the Context stored
 * here, so setContext must run before those reads.
 */
package obnerel.ads;

import android.content.Context;

import java.util.HashMap;

import obnerel.ads.config.AdConfig;
import obnerel.ads.config.BannerConfig;
import obnerel.ads.config.InterstitialConfig;
import obnerel.ads.config.NativeConfig;
import obnerel.li.ad.api.AdChannelConfig;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.ad.api.AdSceneConfig;
import obnerel.li.banner.impl.SecondaryBannerConfig;
import obnerel.li.banner.intf.SecondaryBannerProvider;
import obnerel.li.core.impl.AdapterRegistry;
import obnerel.li.core.intf.AdProviderFactory;
import obnerel.li.framework.api.AdProviderListener;

public class AdRegistrySecondary extends AdapterRegistry {
    private static AdProviderFactory instance;
    private static Context context;

    public AdRegistrySecondary() {
        providers = new HashMap<>();
        providers.put(SecondaryBannerProvider.class, new ProviderEntry(new Class[]{SecondaryBannerConfig.class}, new AdProviderListener[]{null}));
        // This key has two classes, so its listener array holds two null slots to keep the lengths
        // equal.
        providers.put(AdSceneConfig.class, new ProviderEntry(new Class[]{NativeConfig.class,BannerConfig.class}, new AdProviderListener[]{null,null}));
        providers.put(AdChannelConfig.class, new ProviderEntry(new Class[]{InterstitialConfig.class}, new AdProviderListener[]{null}));
        providers.put(AdConfigContract.class, new ProviderEntry(new Class[]{AdConfig.class}, new AdProviderListener[]{null}));

    }

    public static AdProviderFactory getInstance() {
        if (instance == null) {
            synchronized (AdRegistrySecondary.class) {
                if (instance == null) instance = new AdRegistrySecondary();
            }
        }

        return instance;
    }

    /**
     * getContext returns null until this runs, and AdConfig passes that value straight to its
     * debug-build checks and SDK initialization.
     */
    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
