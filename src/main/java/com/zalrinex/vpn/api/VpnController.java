/*
 * The VPN component's contract: it starts, loads configuration, answers locale and country checks,
 * exposes state, metrics and per-placement ad configuration, and notifies VpnStateListener
 * observers.
 */
package com.zalrinex.vpn.api;

import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.framework.api.Component;
import obnerel.li.framework.api.Observable;

public interface VpnController extends Component, Observable<VpnStateListener> {
    boolean start();

    AdConfigContract getAdConfig(String placementId);

    boolean isUnsupportedCountry();

    boolean isChineseLocale();

    boolean loadConfig();

    NodeState getState();

    NodeMetrics getMetrics();
}
