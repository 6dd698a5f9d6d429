package com.zalrinex.vpn.config.api;

import obnerel.li.framework.api.Component;
import obnerel.li.framework.api.Observable;

/**
 * Combines the manager lifecycle with registration of ConfigListener observers.
 */
public interface VpnConfigSource extends Component, Observable<ConfigListener> {
    boolean isAllowed(String name);
    boolean updateStatus(String name, boolean first, boolean second, boolean third, boolean fourth, boolean fifth, String detail);
    ConnectionSettings getSettings();
}
