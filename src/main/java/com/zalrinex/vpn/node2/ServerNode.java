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

    String getHost();

    int getPort();

    String getRemark();

    int getWeight();

    int getLoad();

    int getSortOrder();

    String getPassword();

    String getCipher();

    int getStatus();

    long getLastUpdated();
}
