package com.zalrinex.vpn.node2;

import android.app.Activity;

import java.util.List;

import obnerel.li.framework.api.BaseManager;
import obnerel.li.framework.api.ListenerHost;

/**
 * Listeners for connection events are registered through ListenerHost. Callers compare getState()
 * against 4097.
 */
public interface ConnectionManager extends BaseManager, ListenerHost<ConnectionListener> {

    boolean isConnected();

    boolean startVpn(Activity activity);

    boolean isProxyEnabled();

    List<ServerNode> getNodes();

    ServerNode getCurrentNode();

    void setCurrentNode(ServerNode node);

    boolean removeNode(ServerNode node);

    int getState();
}
