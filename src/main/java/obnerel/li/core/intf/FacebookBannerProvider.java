/*
 * Contract of the worker pool that FacebookBannerAdapter implements; as an AdProviderListener it
 * can be held by a registry.
 */
package obnerel.li.core.intf;

import obnerel.li.core.api.ThreadTask;
import obnerel.li.framework.api.AdProviderListener;

/**
 * Worker pool: runs a task's runInBackground on a worker thread, then its onFinished on the main
 * looper.
 */
public interface FacebookBannerProvider extends AdProviderListener {
    void execute(ThreadTask task);
}
