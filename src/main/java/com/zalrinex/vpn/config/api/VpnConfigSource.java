/*
 * Declares a component that loads a notice for a given version, sends feedback with five problem
 * flags plus free text, and returns connection settings, notifying ConfigListener observers.
 */
package com.zalrinex.vpn.config.api;

import obnerel.li.framework.api.Component;
import obnerel.li.framework.api.Observable;

public interface VpnConfigSource extends Component, Observable<ConfigListener> {
    boolean loadNotice(String version);
    boolean sendFeedback(String name, boolean connectionFailed, boolean cannotAccess, boolean slowSpeed, boolean autoDisconnected, boolean crash, String content);
    ConnectionSettings getSettings();
}
