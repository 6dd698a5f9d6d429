package com.zalrinex.vpn.node2;

import java.io.Serializable;

import obnerel.li.common.model.BaseModel;
import obnerel.li.framework.api.AdProviderListener;

/**
 * Serializable, so a node can be stored or passed whole. The port is kept as a String, not an int.
 */
public interface ServerNode extends Serializable, BaseModel, AdProviderListener {

    int getId();

    String getCountryCode();

    String getName();

    String getHost();

    String getPort();

    int getRemark();

    int getWeight();

    int getLoad();

    int getSortOrder();

    String getPassword();

    String getCipher();

    int getStatus();

    long getLastUpdated();
}
