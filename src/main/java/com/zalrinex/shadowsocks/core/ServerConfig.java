package com.zalrinex.shadowsocks.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The profile of one connection: VpnNodeManager fills it from the chosen node, SSVPNService reads
 * it. Serializable for the intent extra "profile", Parcelable for IVpnService.
 */
public class ServerConfig implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    public int serverId = 0;
    // country code of the node
    public String host = "";
    // name of the node, also the VPN session name and the DNS server name
    public String password = "";
    // ip of the node (ss-local -s)
    public String method = "";
    // port of the node (ss-local -p)
    public int timeout = 0;
    // password of the node (ss-local -k)
    public String plugin = "";
    // cipher of the node (ss-local -m)
    public String pluginOpts = "";
    // local SOCKS port of ss-local
    public int socksPort = 1080;
    // local DNS port of overture
    public int localPort = 1133;
    public String dnsServer = "8.8.8.8";
    public String bypassMode = "all";
    public String appFilter = "";
    public boolean proxyEnabled = false;
    public boolean ipv6Enabled = false;
    public boolean autoConnect = false;
    public boolean udpEnabled = false;
    public long trafficBytes = 0L;
    public int flags = 0;

    public ServerConfig() {
    }

    protected ServerConfig(Parcel in) {
        this.serverId = in.readInt();
        this.host = in.readString();
        this.password = in.readString();
        this.method = in.readString();
        this.timeout = in.readInt();
        this.plugin = in.readString();
        this.pluginOpts = in.readString();
        this.socksPort = in.readInt();
        this.localPort = in.readInt();
        this.dnsServer = in.readString();
        this.bypassMode = in.readString();
        this.appFilter = in.readString();
        this.proxyEnabled = in.readInt() != 0;
        this.ipv6Enabled = in.readInt() != 0;
        this.autoConnect = in.readInt() != 0;
        this.udpEnabled = in.readInt() != 0;
        this.trafficBytes = in.readLong();
        this.flags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.serverId);
        dest.writeString(this.host);
        dest.writeString(this.password);
        dest.writeString(this.method);
        dest.writeInt(this.timeout);
        dest.writeString(this.plugin);
        dest.writeString(this.pluginOpts);
        dest.writeInt(this.socksPort);
        dest.writeInt(this.localPort);
        dest.writeString(this.dnsServer);
        dest.writeString(this.bypassMode);
        dest.writeString(this.appFilter);
        dest.writeInt(this.proxyEnabled ? 1 : 0);
        dest.writeInt(this.ipv6Enabled ? 1 : 0);
        dest.writeInt(this.autoConnect ? 1 : 0);
        dest.writeInt(this.udpEnabled ? 1 : 0);
        dest.writeLong(this.trafficBytes);
        dest.writeInt(this.flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>() {
        @Override
        public ServerConfig createFromParcel(Parcel in) {
            return new ServerConfig(in);
        }

        @Override
        public ServerConfig[] newArray(int size) {
            return new ServerConfig[size];
        }
    };
}
