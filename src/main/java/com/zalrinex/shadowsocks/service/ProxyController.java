package com.zalrinex.shadowsocks.service;

import com.zalrinex.shadowsocks.core.ServerConfig;

import obnerel.li.framework.base.BaseObject;
import obnerel.li.framework.base.ListenerHolder;

/**
 * Holds the active server profile and run state, and registers MessageListener callbacks.
 */
public interface ProxyController extends BaseObject, ListenerHolder<MessageListener> {
    public abstract ServerConfig getProfile();
    public abstract int getState();
    public abstract boolean isRunning();
    public abstract boolean applyProfile(ServerConfig profile);
}
