/*
 * Carries one connection profile as public fields with defaults, and moves it between components
 * in two ways: Java serialization, and a Parcel written field by field. A Parcel has no field
 * names, so writeToParcel and the Parcel constructor must list the same fields in the same order
 * with the same types. Booleans travel as ints, 1 for true and 0 for false. CREATOR is what the
 * Parcelable machinery uses to rebuild single instances and arrays.
 */
package com.zalrinex.shadowsocks.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The profile of one connection: VpnNodeManager fills it from the chosen node, SSVPNService reads
 * it. Serializable for the intent extra "profile", Parcelable for IVpnService.
 */
public class ServerConfig implements Serializable, Parcelable {
    /**
     * Fixed at 1, so serialized profiles stay readable while the fields stay compatible; change it
     * when a field change breaks compatibility.
     */
    private static final long serialVersionUID = 1L;

    public int serverId = 0;
    public String countryCode = "";
    // also the VPN session name and the DNS server name
    public String serverName = "";
    public String ip = "";
    public int remotePort = 0;
    public String password = "";
    public String encryptMethod = "";
    // local SOCKS port of ss-local
    public int socksPort = 1080;
    // local DNS port of overture
    public int dnsPort = 1133;
    public String dnsServer = "8.8.8.8";
    public String bypassMode = "all";
    public String appFilter = "";
    public boolean ipv6Enabled = false;
    public boolean perAppProxy = false;
    public boolean bypassApps = false;
    public boolean udpDns = false;
    public long autoDisconnectInterval = 0L;
    public int autoDisconnectFactor = 0;

    public ServerConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field goes in at the same place in
     * both. Strings written as null come back null, so the empty defaults hold only for objects
     * made with the no-argument constructor.
     */
    protected ServerConfig(Parcel in) {
        this.serverId = in.readInt();
        this.countryCode = in.readString();
        this.serverName = in.readString();
        this.ip = in.readString();
        this.remotePort = in.readInt();
        this.password = in.readString();
        this.encryptMethod = in.readString();
        this.socksPort = in.readInt();
        this.dnsPort = in.readInt();
        this.dnsServer = in.readString();
        this.bypassMode = in.readString();
        this.appFilter = in.readString();
        // Any nonzero int reads as true, matching the 1 or 0 written below.
        this.ipv6Enabled = in.readInt() != 0;
        this.perAppProxy = in.readInt() != 0;
        this.bypassApps = in.readInt() != 0;
        this.udpDns = in.readInt() != 0;
        this.autoDisconnectInterval = in.readLong();
        this.autoDisconnectFactor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.serverId);
        dest.writeString(this.countryCode);
        dest.writeString(this.serverName);
        dest.writeString(this.ip);
        dest.writeInt(this.remotePort);
        dest.writeString(this.password);
        dest.writeString(this.encryptMethod);
        dest.writeInt(this.socksPort);
        dest.writeInt(this.dnsPort);
        dest.writeString(this.dnsServer);
        dest.writeString(this.bypassMode);
        dest.writeString(this.appFilter);
        dest.writeInt(this.ipv6Enabled ? 1 : 0);
        dest.writeInt(this.perAppProxy ? 1 : 0);
        dest.writeInt(this.bypassApps ? 1 : 0);
        dest.writeInt(this.udpDns ? 1 : 0);
        dest.writeLong(this.autoDisconnectInterval);
        dest.writeInt(this.autoDisconnectFactor);
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are reported.
        return 0;
    }

    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>() {
        @Override
        public ServerConfig createFromParcel(Parcel in) {
            return new ServerConfig(in);
        }

        @Override
        public ServerConfig[] newArray(int size) {
            // Returns an array of nulls of the given size, as the Parcelable contract asks.
            return new ServerConfig[size];
        }
    };
}
