/*
 * Describes an observable component that holds a ServerConfig profile and an integer state, and
 * reports success as a boolean when applying a profile or disconnecting.
 */
package com.zalrinex.shadowsocks.service;

import com.zalrinex.shadowsocks.core.ServerConfig;

import obnerel.li.framework.api.Component;
import obnerel.li.framework.api.Observable;

public interface ProxyController extends Component, Observable<MessageListener> {
    public abstract ServerConfig getProfile();
    public abstract int getState();
    public abstract boolean disconnect();
    public abstract boolean applyProfile(ServerConfig profile);
}
