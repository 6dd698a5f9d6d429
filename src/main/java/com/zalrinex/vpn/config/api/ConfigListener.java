package com.zalrinex.vpn.config.api;

/**
 * Callbacks from a config source; onFeedbackSent reports whether the feedback was sent.
 */
public interface ConfigListener {
    void onNoticeLoaded(boolean success);
    void onFeedbackSent(boolean success);
}
