/*
 * Shows byte counts as short sizes in base-1024 units, up to TB.
 */
package obnerel.li.util;

import java.util.Locale;

/**
 * Formats byte counts for display.
 */
public class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Such as "512 B", "1.5 MB", or "1.5 MB/s" when perSecond.
     */
    public static String format(long bytes, boolean perSecond) {
        String suffix = perSecond ? "/s" : "";
        // Below 1024, negative counts included, the whole number prints without decimals.
        if (bytes < 1024) {
            return bytes + " B" + suffix;
        }
        double value = bytes;
        int unit = 0;
        // 1572864 divides twice, to 1.5, giving "1.5 MB"; TB is the cap, so larger values only
        // grow.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s%s", value, UNITS[unit], suffix);
    }
}
