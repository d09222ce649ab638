/*
 * Formats a duration with the leading zero units left out; for example, 3725 s gives "1h 2m 5s"
 * and 65 s gives "1m 5s".
 */
package org.Galvovan.excelTournaments.util;

import java.time.Duration;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static String formatDuration(Duration duration) {
        if (duration == null || duration.isNegative() || duration.isZero()) {
            return "0s";
        }

        // getSeconds drops the sub-second part, so a positive duration under one second also
        // prints "0s".
        long totalSeconds = duration.getSeconds();
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds);
        }
        return seconds + "s";
    }
}
