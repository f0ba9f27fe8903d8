/*
 * Checks DurationParser.parse: "perm" and "PERMANENT" give null for a permanent span, number-unit
 * groups add up to a Duration, and anything else throws IllegalArgumentException whose message
 * quotes the text.
 */
package com.jalrotix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class DurationParserTest {

    @Test
    void permInAnyCaseIsPermanentAndGroupsAddUp() {
        assertNull(DurationParser.parse("perm"));
        assertNull(DurationParser.parse("PERMANENT"));
        assertEquals(Duration.ofSeconds(45), DurationParser.parse("45s"));
        assertEquals(Duration.ofMinutes(30), DurationParser.parse("30m"));
        // Groups add: 1d plus 12h is 36 hours.
        assertEquals(Duration.ofDays(1).plusHours(12), DurationParser.parse("1d12h"));
        // w is a week, so 2w is 14 days.
        assertEquals(Duration.ofDays(14), DurationParser.parse("2w"));
    }

    @Test
    void anythingElseIsRefusedNamingTheText() {
        // Also refused: zero, a bare number or unit, a space between groups and a day count with
        // too many digits to fit a long.
        for (String bad : List.of("abc", "5x", "0m", "", "12", "h", "1d 2h", "99999999999999999999d")) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(bad));
            assertTrue(error.getMessage().contains("'" + bad + "'"), error.getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(null));
    }
}
