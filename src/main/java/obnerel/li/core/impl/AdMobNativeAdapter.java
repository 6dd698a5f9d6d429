package obnerel.li.core.impl;

/**
 * Second timer class registered for FacebookNativeProvider; it times like AdMobAdapter.
 */
public class AdMobNativeAdapter extends AdMobAdapter {
}
