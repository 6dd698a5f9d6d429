package obnerel.li.core.impl;

import obnerel.li.core.intf.FacebookInterstitialProvider;

/**
 * Registered implementation of FacebookInterstitialProvider.
 */
public class FacebookInterstitialAdapter implements FacebookInterstitialProvider {
}
