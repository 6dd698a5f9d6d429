/*
 * Formats a millisecond duration as zero-padded hours, minutes and seconds.
 */
package obnerel.li.util;

import java.util.Locale;

/**
 * Formats times for display.
 */
public class TimeUtils {

    /**
     * A duration in milliseconds as "HH:MM:SS"; hours go past 24 rather than wrap.
     */
    public static String formatDuration(long ms) {
        // Negative input clamps to 0 and fractions of a second are dropped; 3723000 ms is 3723 s,
        // giving "01:02:03".
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
