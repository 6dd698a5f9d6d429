package com.zalrinex.shadowsocks.service;

/**
 * Callbacks: onError carries a numeric code, onEvent a status string.
 */
public interface MessageListener {
    public abstract void onError(int errorCode, String msg);

    public abstract void onEvent(String status, String msg);
}
