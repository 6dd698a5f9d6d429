/*
 * The single hook that screens call when they stop; it only forwards to EventLogger.flush.
 */
package obnerel.li.utils;

import obnerel.li.util.EventLogger;

/**
 * Work to do when one of the app's screens stops.
 */
public class ActivityUtils {

    /**
     * Hands the event log on while the app may be going to the background.
     */
    public static void onActivityStop() {
        EventLogger.flush();
    }
}
