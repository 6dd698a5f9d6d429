/*
 * Callbacks that a caller of FacebookNativeProvider.start passes in to hear when its wait ends.
 */
package obnerel.li.helper.intf;

/**
 * Callback of FacebookNativeProvider.start: onFinish when the time is up.
 */
public interface ProviderListener {
    void onFinish();

    void onTick();
}
