/*
 * Maps each app-facing interface to the class registered for it and keeps the application Context
 * in a static field. The constructor fills the providers map, which comes from AdapterRegistry,
 * with seven interface-to-class pairs. getInstance builds the single registry on its first call.
 * setContext has to run before any code reads getContext.
 */
package com.zalrinex.vpn.services;

import android.content.Context;

import com.zalrinex.vpn.api.NodeMetrics;
import com.zalrinex.vpn.api.NodeState;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.config.api.ConnectionSettings;
import com.zalrinex.vpn.config.api.VpnConfigSource;
import com.zalrinex.vpn.config.impl.NoticeConfig;
import com.zalrinex.vpn.config.impl.NoticeManager;
import com.zalrinex.vpn.config.impl.RemoteConfigManager;
import com.zalrinex.vpn.config.impl.SwitchConfig;
import com.zalrinex.vpn.config.impl.ValueConfig;
import com.zalrinex.vpn.node.VpnNode;
import com.zalrinex.vpn.node.VpnNodeManager;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.node2.ServerNode;

import java.util.HashMap;

import obnerel.li.core.impl.AdapterRegistry;
import obnerel.li.core.intf.AdProviderFactory;
import obnerel.li.framework.api.AdProviderListener;

/**
 * Registry of the app-side services: the remote config, the node manager, the notice source and
 * the models they hand out. getInstance hands out one shared instance.
 */
public class ServiceRegistry extends AdapterRegistry {
    private static AdProviderFactory instance;
    /**
     * Stays null until setContext runs; being static, the one context serves every caller.
     */
    private static Context context;

    /**
     * Each key is an interface, and its ProviderEntry holds the single class registered for it,
     * paired with a null listener in the same slot.
     */
    public ServiceRegistry() {
        providers = new HashMap<>();
        providers.put(VpnController.class, new ProviderEntry(new Class[]{RemoteConfigManager.class}, new AdProviderListener[]{null}));
        providers.put(ConnectionManager.class, new ProviderEntry(new Class[]{VpnNodeManager.class}, new AdProviderListener[]{null}));
        providers.put(VpnConfigSource.class, new ProviderEntry(new Class[]{NoticeManager.class}, new AdProviderListener[]{null}));
        providers.put(ConnectionSettings.class, new ProviderEntry(new Class[]{NoticeConfig.class}, new AdProviderListener[]{null}));
        providers.put(NodeState.class, new ProviderEntry(new Class[]{SwitchConfig.class}, new AdProviderListener[]{null}));
        providers.put(NodeMetrics.class, new ProviderEntry(new Class[]{ValueConfig.class}, new AdProviderListener[]{null}));
        providers.put(ServerNode.class, new ProviderEntry(new Class[]{VpnNode.class}, new AdProviderListener[]{null}));
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * registries.
     */
    public static AdProviderFactory getInstance() {
        if (instance == null) {
            synchronized (ServiceRegistry.class) {
                if (instance == null) instance = new ServiceRegistry();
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
