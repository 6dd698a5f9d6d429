/*
 * Builds a table that maps provider interface classes to the implementation classes behind them,
 * and hands it out through one shared instance created lazily. The constructor fills the inherited
 * providers map. Each entry pairs an array of classes with a listener array of the same length,
 * and every listener slot is null. A static Context is stored apart from the instance by
 * setContext and read back by getContext.
 */
package obnerel.ads;

import android.content.Context;

import java.util.HashMap;

import obnerel.li.admob.impl.AdMobAppOpenConfig;
import obnerel.li.admob.impl.AdMobBannerConfig;
import obnerel.li.admob.impl.AdMobInterstitialConfig;
import obnerel.li.admob.impl.AdMobNativeAdConfig;
import obnerel.li.admob.impl.AdMobNativeConfig;
import obnerel.li.admob.impl.AdMobRewardedConfig;
import obnerel.li.admob.impl.AdMobSplashConfig;
import obnerel.li.admob.intf.AdMobAdapterProvider;
import obnerel.li.admob.intf.AdMobAppOpenProvider;
import obnerel.li.admob.intf.AdMobBannerProvider;
import obnerel.li.admob.intf.AdMobInterstitialProvider;
import obnerel.li.admob.intf.AdMobNativeProvider;
import obnerel.li.admob.intf.AdMobRewardedProvider;
import obnerel.li.admob.intf.AdMobSplashProvider;
import obnerel.li.core.impl.AdMobAdapter;
import obnerel.li.core.impl.AdMobNativeAdapter;
import obnerel.li.core.impl.AdapterRegistry;
import obnerel.li.core.impl.FacebookBannerAdapter;
import obnerel.li.core.impl.FacebookInterstitialAdapter;
import obnerel.li.core.intf.AdProviderFactory;
import obnerel.li.core.intf.FacebookBannerProvider;
import obnerel.li.core.intf.FacebookInterstitialProvider;
import obnerel.li.core.intf.FacebookNativeProvider;
import obnerel.li.framework.api.AdProviderListener;

public class AdRegistryPrimary extends AdapterRegistry {
    /**
     * Stays null until the first getInstance call and is reused after that. It is typed as the
     * factory interface, so callers see only that contract.
     */
    private static AdProviderFactory instance;
    private static Context context;

    /**
     * Assigns a fresh map to providers, so the map starts empty here whatever the superclass
     * constructor left in it. A key put twice would keep only its last entry. Each listener array
     * matches its class array in length; FacebookNativeProvider, for example, has two classes and
     * two null listeners.
     */
    public AdRegistryPrimary() {
        providers = new HashMap<>();
        providers.put(FacebookBannerProvider.class, new ProviderEntry(new Class[]{FacebookBannerAdapter.class}, new AdProviderListener[]{null}));
        providers.put(FacebookInterstitialProvider.class, new ProviderEntry(new Class[]{FacebookInterstitialAdapter.class}, new AdProviderListener[]{null}));
        providers.put(FacebookNativeProvider.class, new ProviderEntry(new Class[]{AdMobAdapter.class,AdMobNativeAdapter.class}, new AdProviderListener[]{null,null}));
        providers.put(AdMobNativeProvider.class, new ProviderEntry(new Class[]{AdMobNativeAdConfig.class}, new AdProviderListener[]{null}));
        providers.put(AdMobBannerProvider.class, new ProviderEntry(new Class[]{AdMobNativeConfig.class}, new AdProviderListener[]{null}));
        providers.put(AdMobInterstitialProvider.class, new ProviderEntry(new Class[]{AdMobInterstitialConfig.class}, new AdProviderListener[]{null}));
        providers.put(AdMobRewardedProvider.class, new ProviderEntry(new Class[]{AdMobRewardedConfig.class}, new AdProviderListener[]{null}));
        providers.put(AdMobAdapterProvider.class, new ProviderEntry(new Class[]{AdMobBannerConfig.class}, new AdProviderListener[]{null}));
        providers.put(AdMobSplashProvider.class, new ProviderEntry(new Class[]{AdMobSplashConfig.class}, new AdProviderListener[]{null}));
        providers.put(AdMobAppOpenProvider.class, new ProviderEntry(new Class[]{AdMobAppOpenConfig.class}, new AdProviderListener[]{null}));

    }

    public static AdProviderFactory getInstance() {
        // The outer check skips the lock once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each building a registry.
        if (instance == null) {
            synchronized (AdRegistryPrimary.class) {
                if (instance == null) instance = new AdRegistryPrimary();
            }
        }

        return instance;
    }

    /**
     * Not tied to the instance: each call overwrites the stored Context, and getContext returns
     * null until the first call.
     */
    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
