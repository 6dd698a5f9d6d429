/*
 * Callbacks a VpnController sends after it starts and after a configuration load, with the load's
 * success.
 */
package com.zalrinex.vpn.api;

public interface VpnStateListener {
    void onStarted();

    void onConfigLoaded(boolean success);
}
