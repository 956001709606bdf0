/*
 * Formats a millisecond count as minutes and seconds, adding hours when there are any.
 */
package quavonix.islamic.radio.ws;

import java.util.Locale;

public class TimeFormat {
    /**
     * 65000 ms gives "1:05"; an hour or more gives "1:01:05".
     */
    public static String format(int millis) {
        // Negative input counts as zero, and integer division drops the leftover milliseconds, so
        // 65999 ms still shows as 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
