/*
 * Runs once per process, before other components: it gives the application context to each
 * registry so their later lookups can use it. It then fixes the notification's title and icon and
 * the base URL that UrlUtils builds API addresses on. The context must be set before any registry
 * service is created.
 */
package com.zalrinex.vpn;

import android.app.Application;

import com.zalrinex.shadowsocks.AppContext;
import com.zalrinex.shadowsocks.status.StatusHolder;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.services.ServiceRegistry;

import obnerel.ads.AdRegistryPrimary;
import obnerel.ads.AdRegistrySecondary;
import obnerel.li.util.UrlUtils;

/**
 * The app's start: hands the application context to the registries and sets the notification
 * title and icon and the web API's base URL. The splash screen does the loading.
 */
public class VpnApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AdRegistryPrimary.setContext(this);
        AdRegistrySecondary.setContext(this);
        ServiceRegistry.setContext(this);
        AppContext.setContext(this);
        StatusHolder.setStatus(getString(R.string.app_name), R.drawable.icon_notification);
        UrlUtils.setBaseUrl(getString(R.string.api_base_url));
    }
}
