/*
 * Decides whether ads may be requested or shown, and drives the ad channel service. The two gates
 * read the VpnController's NodeState, and the request gate also reads the ConnectionManager state.
 * requestAds and showInterstitial call their gate first and only then use the AdChannelConfig
 * service from AdRegistrySecondary. updateCountryCode reads a third source, the ProxyController
 * from AppContext, to set an analytics user property.
 */
package com.zalrinex.vpn.ads;

import android.text.TextUtils;

import com.zalrinex.shadowsocks.AppContext;
import com.zalrinex.shadowsocks.core.ServerConfig;
import com.zalrinex.shadowsocks.service.ProxyController;
import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.api.NodeState;
import com.zalrinex.vpn.api.VpnController;

import obnerel.ads.AdRegistrySecondary;
import obnerel.li.ad.api.AdChannelConfig;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.util.EventLogger;

public class AdHelper {

    /**
     * Returns false for a null contract or when ads are not enabled. It also returns false while
     * the proxy state is 4097, unless ads on a running VPN are enabled. A null or empty scene
     * skips the scene match and allows the ad.
     */
    public static boolean isRequestAllowed(AdConfigContract contract, String scene) {
        if (null == contract) return false;
        // The controller is looked up in the service registry on every call, so the gate reflects
        // the current NodeState rather than one cached earlier.
        VpnController vpnManager = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        NodeState nodeState = vpnManager.getState();
        if (null == nodeState || !nodeState.isAdEnabled()) {
            return false;
        }
        ConnectionManager proxyManager = (ConnectionManager) ServiceRegistry.getInstance().getService(ConnectionManager.class);
        if (!nodeState.isVpnRequestAdEnabled()) {
            if (4097 == proxyManager.getState()) {
                return false;
            }
        }
        if (!TextUtils.isEmpty(scene)) {
           return contract.isInRequestScene(scene);
        }
        return true;
    }

    /**
     * Tops up the cache for the contract's type ("native", "interstitial" or "banner") and returns
     * true when at least one ad is cached or a request was accepted. Any other type returns false
     * without requesting anything.
     */
    public static boolean requestAds(AdConfigContract contract, String scene) {
        if (null == contract) return false;
        if (!isRequestAllowed(contract, scene)) return false;
        AdChannelConfig adManager = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        int availableCount = 0;
        if ("native".equals(contract.getType())) {
            availableCount = adManager.nativeCount(contract);
        } else if ("interstitial".equals(contract.getType())) {
            availableCount = adManager.interstitialCount(contract);
        } else if ("banner".equals(contract.getType())) {
            availableCount = adManager.bannerCount(contract);
        } else {
            return false;
        }
        // readyCount starts at the cached count and adds each request the channel accepts.
        // Example: cacheCount 3 with 1 cached runs the loop for i = 1 and 2, and one accepted
        // request gives 2 and true. With 0 cached and every request refused, the result is false.
        int readyCount = availableCount;
        // Request the missing ads up to the configured count, counting each accepted request
        if (readyCount < contract.getCacheCount()) {
            for (int i = availableCount; i < contract.getCacheCount(); ++i) {
                if ("native".equals(contract.getType())) {
                    if (adManager.requestNative(contract)) {
                        readyCount++;
                    }
                } else if ("interstitial".equals(contract.getType())) {
                    if (adManager.requestInterstitial(contract)) {
                        readyCount++;
                    }
                } else if ("banner".equals(contract.getType())) {
                    if (adManager.requestBanner(contract)) {
                        readyCount++;
                    }
                }
            }
        }
        return readyCount > 0;
    }

    /**
     * Same gate as isRequestAllowed but without the proxy-state check, so it can pass while that
     * state is 4097.
     */
    public static boolean isShowAllowed(AdConfigContract contract, String scene) {
        if (null == contract) return false;
        VpnController vpnManager = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        NodeState nodeState = vpnManager.getState();
        if (null == nodeState || !nodeState.isAdEnabled()) {
            return false;
        }
        if (!TextUtils.isEmpty(scene)) {
            return contract.isInShowScene(scene);
        }
        return true;
    }

    /**
     * Returns true only when an interstitial was available and showInterstitial was called, and it
     * does not wait for the ad to close. A failed gate or no cached ad returns false without
     * showing anything.
     */
    public static boolean showInterstitial(AdConfigContract contract, String scene) {
        if (null == contract) return false;
        if (!isShowAllowed(contract, scene)) return false;
        AdChannelConfig adManager = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        if (adManager.isInterstitialAvailable(contract)) {
            adManager.showInterstitial(contract);
            return true;
        }
        return false;
    }

    /**
     * Checks only interstitial availability, whatever the contract's type, and applies neither the
     * ad-enabled flag nor any scene check.
     */
    public static boolean isAdReady(AdConfigContract contract) {
        if (null == contract) return false;
        AdChannelConfig adManager = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        return adManager.isInterstitialAvailable(contract);
    }

    /**
     * Copies the proxy profile's country code into the vpn_country_code user property while the
     * state is 4097, and clears it to an empty string in any other state. A 4097 state with no
     * profile returns early and leaves the last value in place.
     */
    public static void updateCountryCode() {
        ProxyController shadowsocksManager = (ProxyController) AppContext.getInstance().getService(ProxyController.class);
        if (4097 == shadowsocksManager.getState()) {
            ServerConfig profile = shadowsocksManager.getProfile();
            if (null == profile) return;
            EventLogger.setUserProperty("vpn_country_code", profile.countryCode);
        } else {
            EventLogger.setUserProperty("vpn_country_code", "");
        }
    }
}
