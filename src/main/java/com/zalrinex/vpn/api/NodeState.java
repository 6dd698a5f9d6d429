/*
 * Read-only switches for the VPN feature, rating prompts and ads, combined with the serialization,
 * data-model and ad-listener contracts.
 */
package com.zalrinex.vpn.api;

import java.io.Serializable;

import obnerel.li.data.model.DataModel;
import obnerel.li.framework.api.AdProviderListener;

public interface NodeState extends Serializable, DataModel, AdProviderListener {
    boolean isVpnEnabled();

    boolean isRateEnabled();

    boolean isGuideRateEnabled();

    boolean isAdEnabled();

    boolean isVpnRequestAdEnabled();
}
