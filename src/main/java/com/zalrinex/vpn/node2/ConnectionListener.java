package com.zalrinex.vpn.node2;

/**
 * Callback set that a ConnectionManager delivers to the listeners registered on it.
 */
public interface ConnectionListener {

    void onConnected();

    void onError(int errorCode, String message);

    void onMessage(String message1, String message2);

    void onToggled(boolean reserved);
}
