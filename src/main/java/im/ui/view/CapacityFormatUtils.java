package im.ui.view;

import java.util.Locale;

/**
 * Formats a storage size in bytes for display: 512B, 1.5KB, 20MB, 2.25GB, 1TB.
 */
public final class CapacityFormatUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private CapacityFormatUtils() {
    }

    /** Sizes below 1KB (and negative ones) are shown in bytes; larger ones with up to two decimals. */
    public static String getShowCapacity(long bytes) {
        if (bytes < 1024) {
            return bytes + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = String.format(Locale.US, "%.2f", value);
        // Trailing zeros go: 1.50 -> 1.5, 2.00 -> 2.
        number = number.replaceAll("0+$", "").replaceAll("\\.$", "");
        return number + UNITS[unit];
    }
}
