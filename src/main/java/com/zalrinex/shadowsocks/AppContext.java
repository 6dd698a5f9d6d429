/*
 * Holds the registry for the proxy side together with the application Context that proxy code runs
 * in. The constructor maps ProxyController to a ProviderEntry naming ProxyManager, with one null
 * listener. getInstance builds that registry lazily under a class lock. setContext must run before
 * anything that reads getContext, such as ProxyManager's constructor.
 */
package com.zalrinex.shadowsocks;

import android.content.Context;

import com.zalrinex.shadowsocks.service.ProxyController;
import com.zalrinex.shadowsocks.service.ProxyManager;

import java.util.HashMap;

import obnerel.li.core.impl.AdapterRegistry;
import obnerel.li.core.intf.AdProviderFactory;
import obnerel.li.framework.api.AdProviderListener;

/**
 * Registry of the proxy side; it also holds the application context the proxy code runs in.
 */
public class AppContext extends AdapterRegistry {
    private static AdProviderFactory instance;
    private static Context context;

    public AppContext() {
        providers = new HashMap<>();
        providers.put(ProxyController.class, new ProviderEntry(new Class[]{ProxyManager.class}, new AdProviderListener[]{null}));
    }

    public static AdProviderFactory getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) instance = new AppContext();
            }
        }

        return instance;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
