package com.zalrinex.vpn.config.api;

/**
 * Callbacks from a config source; onConfigLoaded reports whether loading succeeded.
 */
public interface ConfigListener {
    void onAdStateChanged(boolean enabled);
    void onConfigLoaded(boolean success);
}
