package com.vpn.service.aidl;

// Told by SSVPNService of traffic (every second while connected) and of each state change.
interface IVpnServiceCallback {
    void onTrafficUpdated(long rxRate, long txRate, long rxTotal, long txTotal);
    void onStateChanged(int state, String message);
}
