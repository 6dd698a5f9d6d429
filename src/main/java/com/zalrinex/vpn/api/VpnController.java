package com.zalrinex.vpn.api;

import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.framework.api.Component;
import obnerel.li.framework.api.Observable;

/**
 * getMetrics may return null; VpnNodeManager then keeps its own defaults.
 */
public interface VpnController extends Component, Observable<VpnStateListener> {
    boolean onStarted();

    AdConfigContract getNode(String remark);

    boolean isGlobalMode();

    boolean isConnected();

    boolean isConnecting();

    NodeState getState();

    NodeMetrics getMetrics();
}
