/*
 * Getter-only description of one VPN server: identity, country, weight, address, ports,
 * credentials, connect count and last ping latency.
 */
package com.zalrinex.vpn.node2;

import java.io.Serializable;

import obnerel.li.data.model.DataModel;
import obnerel.li.framework.api.AdProviderListener;

/**
 * Serializable, so a node can be stored or passed whole.
 */
public interface ServerNode extends Serializable, DataModel, AdProviderListener {

    int getId();

    String getCountryCode();

    String getName();

    String getDescription();

    int getWeight();

    String getIp();

    int getConnectCount();

    int getRemotePort();

    int getLocalPort();

    String getPassword();

    String getCipher();

    int getPingPort();

    long getPingLatency();
}
