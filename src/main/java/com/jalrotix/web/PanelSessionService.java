/*
 * Issues one-time panel login links for players and turns them into sessions held in memory.
 * createLink stores a pending request under a random token and returns a claim URL. consumeRequest
 * redeems that token once for a session with its own random id, and validateSession looks sessions
 * up by that id. Expired entries are purged on each of these calls, and links can only be created
 * after configure has set a base URL.
 */
package com.jalrotix.web;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PanelSessionService {

    public static final String SESSION_COOKIE = "JalroTixSession";

    private final JavaPlugin plugin;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, AuthRequest> pendingRequests = new ConcurrentHashMap<>();
    private final Map<String, PanelSession> sessions = new ConcurrentHashMap<>();
    private Duration requestTtl = Duration.ofMinutes(5);
    private Duration sessionTtl = Duration.ofHours(1);
    private String publicBaseUrl = "";

    public PanelSessionService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A null, blank or negative input leaves the current value unchanged, so partial configuration
     * keeps the 5-minute and 1-hour defaults. A zero duration is accepted.
     */
    public void configure(String baseUrl, Duration requestTtl, Duration sessionTtl) {
        if (baseUrl != null && !baseUrl.isBlank()) {
            // Only one trailing slash is removed, so base/ becomes base and the claim path is
            // joined without a double slash.
            this.publicBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }
        if (requestTtl != null && !requestTtl.isNegative()) {
            this.requestTtl = requestTtl;
        }
        if (sessionTtl != null && !sessionTtl.isNegative()) {
            this.sessionTtl = sessionTtl;
        }
    }

    public Optional<String> createLink(Player player, EnumSet<PanelPrivilege> privileges) {
        if (publicBaseUrl.isBlank()) {
            plugin.getLogger().warning("Public base URL is not configured; cannot create panel link.");
            return Optional.empty();
        }
    // Rejecting an empty set here returns an empty result instead of letting the AuthRequest
    // constructor throw.
    if (privileges == null || privileges.isEmpty()) {
            return Optional.empty();
        }
        purgeExpired();
        String token = generateToken();
        Instant expiresAt = Instant.now().plus(requestTtl);
        pendingRequests.put(token, new AuthRequest(player.getUniqueId(), player.getName(), expiresAt, privileges));
        return Optional.of(publicBaseUrl + "/auth/claim/" + token);
    }

    public Optional<PanelSession> consumeRequest(String token) {
        purgeExpired();
        // Removing the token before the expiry check makes it single-use: a late or repeated claim
        // finds nothing.
        AuthRequest request = pendingRequests.remove(token);
        if (request == null || request.expiresAt().isBefore(Instant.now())) {
            return Optional.empty();
        }
        // The session gets a fresh id, so the claim token is never the session key.
        String sessionId = generateToken();
        Instant expiresAt = Instant.now().plus(sessionTtl);
        PanelSession session = new PanelSession(sessionId, request.playerId(), request.playerName(), expiresAt, request.privileges());
        sessions.put(sessionId, session);
        return Optional.of(session);
    }

    public Optional<PanelSession> validateSession(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return Optional.empty();
        }
        purgeExpired();
        PanelSession session = sessions.get(sessionId);
        if (session == null || session.expiresAt().isBefore(Instant.now())) {
            sessions.remove(sessionId);
            return Optional.empty();
        }
        return Optional.of(session);
    }

    private void purgeExpired() {
        Instant now = Instant.now();
        pendingRequests.entrySet().removeIf(entry -> entry.getValue().expiresAt().isBefore(now));
        sessions.entrySet().removeIf(entry -> entry.getValue().expiresAt().isBefore(now));
    }

    private String generateToken() {
        // 24 bytes is a multiple of three, so the encoding gives exactly 32 URL-safe characters
        // with no padding.
        byte[] data = new byte[24];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private record AuthRequest(UUID playerId, String playerName, Instant expiresAt, EnumSet<PanelPrivilege> privileges) {
        private AuthRequest {
            if (privileges == null || privileges.isEmpty()) {
                throw new IllegalArgumentException("Panel privileges cannot be empty");
            }
            // Copying separates the stored set from the caller's, so later edits to the caller's
            // set don't change the request.
            privileges = EnumSet.copyOf(privileges);
        }
    }

    public record PanelSession(String id, UUID playerId, String playerName, Instant expiresAt, EnumSet<PanelPrivilege> privileges) {
        public PanelSession {
            // A null set becomes empty, so hasPrivilege returns false for every value. The
            // accessor also returns a copy, so callers can't change a session's rights.
            privileges = privileges == null ? EnumSet.noneOf(PanelPrivilege.class) : EnumSet.copyOf(privileges);
        }

        public boolean hasPrivilege(PanelPrivilege privilege) {
            return privileges.contains(privilege);
        }

        public EnumSet<PanelPrivilege> privileges() {
            return EnumSet.copyOf(privileges);
        }
    }
}
