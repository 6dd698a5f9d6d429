/*
 * Runs each task's background half on a thread pool, then posts its finishing half to the main
 * looper, so onFinished runs on the UI thread and only after runInBackground returns.
 */
package obnerel.li.core.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import obnerel.li.core.api.ThreadTask;
import obnerel.li.core.intf.FacebookBannerProvider;

/**
 * Worker pool on an ExecutorService; results go back through a main-looper Handler.
 */
public class FacebookBannerAdapter implements FacebookBannerProvider {
    /**
     * A cached pool makes threads on demand and reuses idle ones, so a task never waits behind
     * another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(final ThreadTask task) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // If this throws, the post below is skipped and onFinished never runs.
                task.runInBackground();
                FacebookBannerAdapter.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onFinished();
                    }
                });
            }
        });
    }
}
