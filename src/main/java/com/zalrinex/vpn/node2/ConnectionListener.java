/*
 * Callbacks that a ConnectionManager delivers to listeners registered through its Observable.
 */
package com.zalrinex.vpn.node2;

public interface ConnectionListener {

    void onNodesPinged();

    void onStateChanged(int state, String message);

    void onEvent(String name, String message);

    void onNodesLoaded(boolean success);
}
