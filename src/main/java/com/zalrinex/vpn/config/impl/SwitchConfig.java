/*
 * Holds five on/off flags read from a JSON object; the VPN flag starts on and the other four off.
 * applyConfig obtains instances through JsonUtils.getObject with this class and exposes them as
 * the current NodeState, and the getters only return the stored flags.
 */
package com.zalrinex.vpn.config.impl;

import org.json.JSONObject;

import com.zalrinex.vpn.api.NodeState;

import obnerel.li.util.JsonUtils;

public class SwitchConfig implements NodeState {
    private boolean vpnEnable = true;
    private boolean rateEnable = false;
    private boolean guideRateEnable = false;
    private boolean adEnable = false;
    private boolean vpnRequestAdEnable = false;

    @Override
    public void parse(JSONObject json) {
        // A null object keeps every default; each key falls back to the field's current value, so
        // a partial object changes only the flags it names, e.g. just ad_enable true leaves
        // vpnEnable true and the rest false.
        if (json != null) {
            this.vpnEnable = JsonUtils.getValue(json, "vpn_enable", this.vpnEnable).booleanValue();
            this.rateEnable = JsonUtils.getValue(json, "rate_enable", this.rateEnable).booleanValue();
            this.guideRateEnable = JsonUtils.getValue(json, "guide_rate_enable", this.guideRateEnable).booleanValue();
            this.adEnable = JsonUtils.getValue(json, "ad_enable", this.adEnable).booleanValue();
            this.vpnRequestAdEnable = JsonUtils.getValue(json, "vpn_request_ad_enable", this.vpnRequestAdEnable).booleanValue();
        }
    }

    @Override
    public JSONObject toJson() {
        // Returns null rather than a JSON form of the flags.
        return null;
    }

    @Override
    public boolean isVpnEnabled() {
        return this.vpnEnable;
    }

    @Override
    public boolean isRateEnabled() {
        return this.rateEnable;
    }

    @Override
    public boolean isGuideRateEnabled() {
        return this.guideRateEnable;
    }

    @Override
    public boolean isAdEnabled() {
        return this.adEnable;
    }

    @Override
    public boolean isVpnRequestAdEnabled() {
        return this.vpnRequestAdEnable;
    }
}
