/*
 * The two outcomes of one wait begun with loadWithTimeout: the time ran out, or the wait was
 * cancelled.
 */
package obnerel.li.framework.api;

/**
 * Callback of FacebookNativeProvider.loadWithTimeout: onComplete when the time is up, onCancel
 * when the wait is cancelled first.
 */
public interface TimeoutCallback {
    void onComplete();

    void onCancel();
}
