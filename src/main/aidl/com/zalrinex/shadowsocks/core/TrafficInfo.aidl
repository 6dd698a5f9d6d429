package com.zalrinex.shadowsocks.core;

parcelable TrafficInfo;
