/*
 * Called once per finished load chain; onAdFailed carries the error code of the last try.
 */
package obnerel.li.ad.api;

/**
 * Told on the main thread when a load request of a placement ends.
 */
public interface AdListener {

    void onAdLoaded(AdConfigContract contract);

    void onAdFailed(AdConfigContract contract, int errorCode);
}
