/*
 * Subclasses implement only onAdLoaded; the empty onAdFailed drops failure codes without acting on
 * them.
 */
package obnerel.li.ad.core;

import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.ad.api.AdListener;

/**
 * An AdListener that only needs to hear of loaded ads.
 */
public abstract class AdLoadListener implements AdListener {

    @Override
    public void onAdFailed(AdConfigContract contract, int errorCode) {
    }
}
