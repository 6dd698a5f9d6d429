/*
 * Contract of a one-shot timer with two ways to start a wait, loadWithTimeout reporting to a
 * TimeoutCallback and start to a ProviderListener, and one cancel for the pending wait.
 */
package obnerel.li.core.intf;

import obnerel.li.framework.api.AdProviderListener;
import obnerel.li.framework.api.TimeoutCallback;
import obnerel.li.helper.intf.ProviderListener;

/**
 * One-shot timer on the main looper; a new wait replaces the pending one.
 */
public interface FacebookNativeProvider extends AdProviderListener {
    /**
     * Calls onComplete after ms milliseconds, or onCancel if cancelled first. True when started.
     */
    boolean loadWithTimeout(long ms, TimeoutCallback callback);

    /**
     * Calls onFinish after ms milliseconds unless cancelled first.
     */
    void start(long ms, ProviderListener listener);

    void cancel();
}
