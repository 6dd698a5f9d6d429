package com.zalrinex.shadowsocks.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Traffic summary of one connection, filled by SSVPNService and shown by DetailsActivity.
 */
public class TrafficInfo implements Parcelable {
    public int serverId = 0;
    // country code of the node
    public String host = null;
    // name of the node
    public String password = null;
    // ip of the node
    public String method = null;
    public long startTime = 0L;
    public long rxRate = 0L;
    public long txRate = 0L;
    // downloaded bytes
    public long rxTotal = 0L;
    // uploaded bytes
    public long txTotal = 0L;

    public TrafficInfo() {
    }

    protected TrafficInfo(Parcel in) {
        this.serverId = in.readInt();
        this.host = in.readString();
        this.password = in.readString();
        this.method = in.readString();
        this.startTime = in.readLong();
        this.rxRate = in.readLong();
        this.txRate = in.readLong();
        this.rxTotal = in.readLong();
        this.txTotal = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.serverId);
        dest.writeString(this.host);
        dest.writeString(this.password);
        dest.writeString(this.method);
        dest.writeLong(this.startTime);
        dest.writeLong(this.rxRate);
        dest.writeLong(this.txRate);
        dest.writeLong(this.rxTotal);
        dest.writeLong(this.txTotal);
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
            return new TrafficInfo[size];
        }
    };
}
