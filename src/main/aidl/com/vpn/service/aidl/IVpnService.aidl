package com.vpn.service.aidl;

import com.vpn.service.aidl.IVpnServiceCallback;
import com.zalrinex.shadowsocks.core.ServerConfig;
import com.zalrinex.shadowsocks.core.TrafficInfo;

// The binder SSVPNService returns for the action com.zalrinex.vpn.free.SERVICE.
interface IVpnService {
    int getState();
    ServerConfig getProfile();
    TrafficInfo getTrafficInfo();
    void connect(in ServerConfig profile);
    void disconnect();
    void registerCallback(IVpnServiceCallback c);
    void unregisterCallback(IVpnServiceCallback c);
}
