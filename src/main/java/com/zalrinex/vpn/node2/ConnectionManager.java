package com.zalrinex.vpn.node2;

import android.app.Activity;

import java.util.List;

import obnerel.li.framework.api.Component;
import obnerel.li.framework.api.Observable;

/**
 * Listeners for connection events are registered through Observable. Callers compare getState()
 * against 4097.
 */
public interface ConnectionManager extends Component, Observable<ConnectionListener> {

    boolean disconnect();

    boolean loadNodes(Activity activity);

    boolean pingNodes();

    List<ServerNode> getNodes();

    ServerNode getCurrentNode();

    void setCurrentNode(ServerNode node);

    boolean connect(ServerNode node);

    int getState();
}
