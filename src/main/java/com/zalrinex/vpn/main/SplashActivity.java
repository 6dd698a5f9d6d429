/*
 * Holds the splash screen until up to two asynchronous starts finish: the VPN controller's start
 * and a native ad load capped at 2500 ms. pendingCount counts the starts that actually began. Each
 * callback counts one down through tryProceedToMain, and the last one opens MainActivity and
 * finishes. When the VPN starts, the country-code property is updated and ads are preloaded first.
 */
package com.zalrinex.vpn.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalrinex.vpn.ads.AdHelper;
import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.api.VpnStateListener;
import com.zalrinex.vpn.free.R;

import obnerel.ads.AdRegistryPrimary;
import obnerel.li.core.intf.FacebookNativeProvider;
import obnerel.li.framework.api.TimeoutCallback;
import obnerel.li.util.EventLogger;

public class SplashActivity extends AppCompatActivity {

    private VpnController vpnManager = null;
    private VpnStateListener vpnListener =  null;
    /**
     * Number of started sources still awaited. It goes to -1 when nothing started, and that still
     * proceeds.
     */
    private int pendingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        EventLogger.logScreen("splash", null);

        vpnManager = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        vpnListener = new VpnStateListener() {

            @Override
            public void onStarted() {
                // Runs before tryProceedToMain, so the property update and preload requests are
                // issued while the splash is still open.
                AdHelper.updateCountryCode();
                preloadAds();
                tryProceedToMain();
            }

            @Override
            public void onConfigLoaded(boolean success) {

            }
        };
        vpnManager.addListener(vpnListener);
        // Counted only when start() reports a start; the listener's onStarted callback later
        // counts it down.
        if (vpnManager.start()) pendingCount++;

        FacebookNativeProvider timer = (FacebookNativeProvider) AdRegistryPrimary.getInstance().getService(FacebookNativeProvider.class);
        // Counted only when the load starts. onComplete counts it down, and so does onCancel
        // unless this screen is gone (a recreated splash restarts the shared timer).
        if (timer.loadWithTimeout(2500, new TimeoutCallback() {

            @Override
            public void onComplete() {
                tryProceedToMain();
            }

            @Override
            public void onCancel() {
                if (!isDestroyed()) tryProceedToMain();
            }
        })) pendingCount++;
        // With neither source started no callback comes, so MainActivity opens now.
        if (0 == pendingCount) tryProceedToMain();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != vpnManager) {
            vpnManager.removeListener(vpnListener);
        }
    }

    private void preloadAds() {
        ConnectionManager proxyManager = (ConnectionManager) ServiceRegistry.getInstance().getService(ConnectionManager.class);
        // In state 4097 it caches the disconnect interstitial and the details-screen native and
        // banner ads; in any other state, only the connect interstitial. The main-screen native
        // and banner ads are requested in either case.
        if (4097 == proxyManager.getState()) {
            AdHelper.requestAds(vpnManager.getAdConfig("android_mango_interstitial_disconnect"), "splash");
            AdHelper.requestAds(vpnManager.getAdConfig("android_mango_native_details"), "splash");
            AdHelper.requestAds(vpnManager.getAdConfig("android_mango_banner_details"), "splash");
        } else {
            AdHelper.requestAds(vpnManager.getAdConfig("android_mango_interstitial_connect"), "splash");
        }
        AdHelper.requestAds(vpnManager.getAdConfig("android_mango_native_main"), "splash");
        AdHelper.requestAds(vpnManager.getAdConfig("android_mango_banner_main"), "splash");
    }

    private void tryProceedToMain() {
        // Example: with both sources started the count is 2. The first callback drops it to 1 and
        // returns, and the second drops it to 0 and opens MainActivity.
        if ((--pendingCount) > 0) return;
        startActivity(MainActivity.createIntent(this));
        finish();
    }
}
