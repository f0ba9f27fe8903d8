/*
 * Immutable chat line: sender UUID and name, text, and time recorded.
 */
package com.jalrotix.chat;

import java.time.Instant;
import java.util.UUID;

public record ChatMessage(UUID playerId, String playerName, String message, Instant timestamp) {
}
