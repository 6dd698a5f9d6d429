/*
 * Supplies everything an ad manager reads for one placement, plus the one value it writes back,
 * the per-channel shown count.
 */
package obnerel.li.ad.api;

import java.util.List;

import obnerel.li.data.model.DataModel;
import obnerel.li.framework.api.AdProviderListener;

/**
 * One ad placement: its scenes, and per channel ("facebook", "admob") its unit id, priorities,
 * retries, shown count and banner size.
 */
public interface AdConfigContract extends DataModel, AdProviderListener {

    String getPlacementId();

    String getType();

    /**
     * The upper bound on ads kept for the placement; requests are refused once the cache holds
     * this many.
     */
    int getCacheCount();

    boolean isInRequestScene(String scene);

    boolean isInShowScene(String scene);

    boolean hasAnyAdId();

    boolean isChannelReady(String channel);

    List<String> getChannels();

    String getChannelId(String channel);

    /**
     * Tries per channel before moving to the next; a value of 1 or less means a single try.
     */
    int getRetryCount(String channel);

    /**
     * Milliseconds between tries on the channel, used as a Handler delay.
     */
    long getRetryDelay(String channel);

    int getShownCount(String channel);

    void setShownCount(String channel, int count);

    /**
     * Only the first entry is read, as the channel's sort priority.
     */
    List<Integer> getPriorities(String channel);

    /**
     * An SDK AdSize for the channel; any other object falls back to the default banner size.
     */
    Object getBannerSize(String channel);
}
