/*
 * Turns command and panel duration text into a Duration: "perm" or "permanent" means no expiry
 * (null), and one or more number-and-unit groups such as 30m, 12h, 7d or 1d12h add up.
 */
package com.jalrotix.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {

    private static final Pattern WHOLE = Pattern.compile("(\\d+[smhdw])+");
    private static final Pattern GROUP = Pattern.compile("(\\d+)([smhdw])");

    private DurationParser() {
    }

    /**
     * Returns null for a permanent duration; blank, unknown or zero text throws an
     * IllegalArgumentException whose message names the text, for the commands to show.
     */
    public static Duration parse(String text) {
        String value = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (value.equals("perm") || value.equals("permanent")) {
            return null;
        }
        if (!WHOLE.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid duration '" + text + "' (try 30m, 7d or perm)");
        }
        Duration total = Duration.ZERO;
        Matcher group = GROUP.matcher(value);
        try {
            while (group.find()) {
                long amount = Long.parseLong(group.group(1));
                total = total.plus(switch (group.group(2)) {
                    case "s" -> Duration.ofSeconds(amount);
                    case "m" -> Duration.ofMinutes(amount);
                    case "h" -> Duration.ofHours(amount);
                    case "d" -> Duration.ofDays(amount);
                    default -> Duration.ofDays(Math.multiplyExact(amount, 7L));
                });
            }
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new IllegalArgumentException("Duration is too long: '" + text + "'");
        }
        if (total.isZero()) {
            throw new IllegalArgumentException("Duration must be longer than zero: '" + text + "'");
        }
        return total;
    }
}
