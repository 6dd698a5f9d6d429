package com.zalrinex.vpn.api;

import java.io.Serializable;

import obnerel.li.data.model.DataModel;
import obnerel.li.framework.api.AdProviderListener;

public interface NodeMetrics extends Serializable, DataModel, AdProviderListener {
    long getStartTime();

    long getEndTime();

    long getDownloadLimit();

    // 延迟权重
    float getLatencyWeight();

    /**
     * Multiplies getConnectCount of a pinged node in the sort score; getLatencyWeight multiplies
     * latency.
     */
    float getSpeedWeight();

    int getTimeout();

    long getLastUpdateTime();

    int getRetryCount();
}
