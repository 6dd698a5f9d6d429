package com.zalrinex.vpn.api;

import java.io.Serializable;

import obnerel.li.data.model.DataModel;
import obnerel.li.framework.api.AdProviderListener;

public interface NodeMetrics extends Serializable, DataModel, AdProviderListener {
    long getConnectAdTimeout();

    long getDisconnectAdTimeout();

    long getAutoDisconnectInterval();

    // 延迟权重
    float getLatencyWeight();

    /**
     * Multiplies getConnectCount of a pinged node in the sort score; getLatencyWeight multiplies
     * latency.
     */
    float getConnectCountWeight();

    int getAutoDisconnectFactor();

    long getBoosterInterval();

    int getBoosterCircleDuration();
}
