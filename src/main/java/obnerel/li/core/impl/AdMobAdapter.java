/*
 * Keeps at most one pending delayed Runnable on the main looper; loadWithTimeout and start both
 * cancel the old timer first. cancel removes the pending runnable, and only a timer from
 * loadWithTimeout gets onCancel. When a timer fires, the wrapper clears both fields before running
 * its action, so a later cancel finds nothing pending and calls no onCancel.
 */
package obnerel.li.core.impl;

import android.os.Handler;
import android.os.Looper;

import obnerel.li.core.intf.FacebookNativeProvider;
import obnerel.li.framework.api.TimeoutCallback;
import obnerel.li.helper.intf.ProviderListener;

/**
 * Timer posting a delayed Runnable to the main looper; call it from the main thread.
 */
public class AdMobAdapter implements FacebookNativeProvider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending = null;
    private TimeoutCallback timeoutCallback = null;

    @Override
    public boolean loadWithTimeout(long ms, final TimeoutCallback callback) {
        cancel();
        this.timeoutCallback = callback;
        schedule(ms, new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
        return true;
    }

    @Override
    public void start(long ms, final ProviderListener listener) {
        cancel();
        schedule(ms, new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });
    }

    @Override
    public void cancel() {
        if (this.pending == null) {
            return;
        }
        this.handler.removeCallbacks(this.pending);
        this.pending = null;
        // The field is cleared before onCancel runs, so a callback that starts a new timer keeps
        // the new callback.
        TimeoutCallback callback = this.timeoutCallback;
        this.timeoutCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void schedule(long ms, final Runnable action) {
        this.pending = new Runnable() {
            @Override
            public void run() {
                AdMobAdapter.this.pending = null;
                AdMobAdapter.this.timeoutCallback = null;
                action.run();
            }
        };
        this.handler.postDelayed(this.pending, ms);
    }
}
