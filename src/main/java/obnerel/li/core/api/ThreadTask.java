/*
 * Three callbacks: onMessage receives android.os.Message objects, alongside the background and
 * finishing steps.
 */
package obnerel.li.core.api;

import android.os.Message;

/**
 * Work for FacebookBannerProvider: runInBackground off the main thread, then onFinished on it.
 */
public interface ThreadTask {
    void runInBackground();

    void onFinished();

    void onMessage(Message message);
}
