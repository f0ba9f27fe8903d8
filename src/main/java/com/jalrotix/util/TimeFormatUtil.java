/*
 * Formats instants for chat messages in the server's time zone with a configured pattern.
 */
package com.jalrotix.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class TimeFormatUtil {

    private TimeFormatUtil() {
    }

    /**
     * For example, pattern "yyyy-MM-dd HH:mm z" gives "2026-12-18 12:30 UTC" on a UTC server.
     */
    public static String formatInstant(Instant instant, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
