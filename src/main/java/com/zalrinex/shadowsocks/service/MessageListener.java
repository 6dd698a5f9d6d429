package com.zalrinex.shadowsocks.service;

/**
 * Callbacks: onStateChanged carries the state, onEvent a status string.
 */
public interface MessageListener {
    public abstract void onStateChanged(int state, String message);

    public abstract void onEvent(String status, String msg);
}
