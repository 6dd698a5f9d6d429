/*
 * Carries one connection's traffic snapshot across components as a Parcelable: the server's id,
 * country, name and address, the start time, the current rates and the byte totals. The Parcel
 * constructor reads the fields in the exact order and types that writeToParcel writes them, so the
 * two must change together.
 */
package com.zalrinex.shadowsocks.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Traffic summary of one connection, filled by SSVPNService and shown by DetailsActivity.
 */
public class TrafficInfo implements Parcelable {
    public int serverId = 0;
    /**
     * The strings start as null here, unlike ServerConfig's empty defaults, so readers must allow
     * for null.
     */
    public String countryCode = null;
    public String serverName = null;
    public String ip = null;
    public long startTime = 0L;
    public long rxRate = 0L;
    public long txRate = 0L;
    public long downloadBytes = 0L;
    public long uploadBytes = 0L;

    public TrafficInfo() {
    }

    /**
     * The order is the same as writeToParcel: one int, three strings, then six longs.
     */
    protected TrafficInfo(Parcel in) {
        this.serverId = in.readInt();
        this.countryCode = in.readString();
        this.serverName = in.readString();
        this.ip = in.readString();
        this.startTime = in.readLong();
        this.rxRate = in.readLong();
        this.txRate = in.readLong();
        this.downloadBytes = in.readLong();
        this.uploadBytes = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.serverId);
        dest.writeString(this.countryCode);
        dest.writeString(this.serverName);
        dest.writeString(this.ip);
        dest.writeLong(this.startTime);
        dest.writeLong(this.rxRate);
        dest.writeLong(this.txRate);
        dest.writeLong(this.downloadBytes);
        dest.writeLong(this.uploadBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrafficInfo> CREATOR = new Creator<TrafficInfo>() {
        @Override
        public TrafficInfo createFromParcel(Parcel in) {
            return new TrafficInfo(in);
        }

        @Override
        public TrafficInfo[] newArray(int size) {
            // An array of nulls of the requested size, used when the Parcel machinery reads typed
            // arrays.
            return new TrafficInfo[size];
        }
    };
}
