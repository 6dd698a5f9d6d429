package com.zalrinex.shadowsocks.core;

parcelable ServerConfig;
