/*
 * A mutable result holder: AdMobNativeConfig.send writes its package-private fields, and the
 * getters only read them.
 */
package obnerel.li.admob.impl;

import obnerel.li.admob.intf.AdMobInterstitialProvider;

/**
 * Result filled in by AdMobNativeConfig.
 */
public class AdMobInterstitialConfig implements AdMobInterstitialProvider {
    boolean success = false;
    /**
     * Stays null when no body was read, including for error codes.
     */
    byte[] body = null;
    /**
     * Stays -1 when the connection failed before a code was read.
     */
    int responseCode = -1;
    String exception = null;

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public byte[] getBody() {
        return this.body;
    }

    @Override
    public int getResponseCode() {
        return this.responseCode;
    }

    @Override
    public String getException() {
        return this.exception;
    }
}
