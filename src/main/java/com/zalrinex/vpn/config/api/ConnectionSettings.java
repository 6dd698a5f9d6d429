/*
 * Declares a serializable data model for a notice: title, content, version, button type, link, and
 * force-exit and shown flags.
 */
package com.zalrinex.vpn.config.api;

import java.io.Serializable;

import obnerel.li.data.model.DataModel;
import obnerel.li.framework.api.AdProviderListener;

public interface ConnectionSettings extends Serializable, DataModel, AdProviderListener {
    String getTitle();
    String getContent();
    int getVersion();
    int getButtonType();
    String getLink();
    boolean isForceExit();
    boolean isShown();
}
