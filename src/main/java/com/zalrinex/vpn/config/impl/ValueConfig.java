/*
 * Holds timing values, weights and factors read from a JSON object, each starting from a built-in
 * default such as 15000 for connect_wait_time. applyConfig obtains instances through
 * JsonUtils.getObject with this class, and callers read them through NodeMetrics getters whose
 * names differ from the JSON keys.
 */
package com.zalrinex.vpn.config.impl;

import org.json.JSONObject;

import com.zalrinex.vpn.api.NodeMetrics;

import obnerel.li.util.JsonUtils;

public class ValueConfig implements NodeMetrics {
    private long connectWaitTime = 15000;
    private long stopWaitTime = 5000;
    private float connectPingTimeWeight = 1.0f;
    private float connectCountWeight = 1.0f;
    /**
     * Both auto-disconnect values default to 0 until a parsed object supplies them.
     */
    private long autoDisconnectIntervalTime = 0;
    private int autoDisconnectFactor = 0;
    private int boosterProtectTime = 300000;
    private int boosterDurationTime = 15000;

    @Override
    public void parse(JSONObject json) {
        // A null object keeps every default; each key falls back to the field's current value, so
        // an object holding only stop_wait_time 3000 leaves connectWaitTime at 15000.
        if (json != null) {
            this.connectWaitTime = JsonUtils.getValue(json, "connect_wait_time", this.connectWaitTime).longValue();
            this.stopWaitTime = JsonUtils.getValue(json, "stop_wait_time", this.stopWaitTime).longValue();
            this.connectPingTimeWeight = JsonUtils.getValue(json, "connect_ping_time_weight", this.connectPingTimeWeight).floatValue();
            this.connectCountWeight = JsonUtils.getValue(json, "connect_count_weight", this.connectCountWeight).floatValue();
            this.autoDisconnectIntervalTime = JsonUtils.getValue(json, "auto_disconnect_interval_time", this.autoDisconnectIntervalTime).longValue();
            this.autoDisconnectFactor = JsonUtils.getValue(json, "auto_disconnect_factor", this.autoDisconnectFactor).intValue();
            // Both booster values are read as int, although getBoosterInterval hands
            // booster_protect_time out as a long.
            this.boosterProtectTime = JsonUtils.getValue(json, "booster_protect_time", this.boosterProtectTime).intValue();
            this.boosterDurationTime = JsonUtils.getValue(json, "booster_duration_time", this.boosterDurationTime).intValue();
        }
    }

    @Override
    public JSONObject toJson() {
        // Returns null rather than a JSON form of the values.
        return null;
    }

    /**
     * Returns the value read from connect_wait_time, 15000 by default.
     */
    @Override
    public long getConnectAdTimeout() {
        return this.connectWaitTime;
    }

    /**
     * Returns the value read from stop_wait_time, 5000 by default.
     */
    @Override
    public long getDisconnectAdTimeout() {
        return this.stopWaitTime;
    }

    /**
     * Returns the weight read from connect_ping_time_weight, 1.0 by default.
     */
    @Override
    public float getLatencyWeight() {
        return this.connectPingTimeWeight;
    }

    @Override
    public float getConnectCountWeight() {
        return this.connectCountWeight;
    }

    @Override
    public long getAutoDisconnectInterval() {
        return this.autoDisconnectIntervalTime;
    }

    @Override
    public int getAutoDisconnectFactor() {
        return this.autoDisconnectFactor;
    }

    /**
     * Widens the int from booster_protect_time to long, 300000 by default.
     */
    @Override
    public long getBoosterInterval() {
        return this.boosterProtectTime;
    }

    /**
     * Returns the value read from booster_duration_time, 15000 by default.
     */
    @Override
    public int getBoosterCircleDuration() {
        return this.boosterDurationTime;
    }
}
