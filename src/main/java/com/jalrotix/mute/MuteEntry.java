/*
 * Holds one mute with the same fields and rules as a ban record: a null expiry means permanent,
 * and an expiry in the past means expired. The active flag is separate from the dates, and
 * setActive changes it without touching them. The constructor leaves updatedAt null, and only
 * touch sets it, so code that changes a record has to call touch itself.
 */
package com.jalrotix.mute;

import java.time.Instant;
import java.util.UUID;

/**
 * One mute record as it is stored in mutes.json and served on /api/mutes.
 * Plain fields, so Gson writes and reads them as they are.
 */
public class MuteEntry {
    private UUID playerId;
    private String playerName;
    private String staff;
    private String reason;
    private Instant createdAt;
    private Instant expiresAt;
    private Instant updatedAt;
    /**
     * isExpired does not read this flag, so a record can be expired and still marked active until
     * something clears it.
     */
    private boolean active;

    public MuteEntry(UUID playerId, String playerName, String staff, String reason, Instant createdAt, Instant expiresAt, boolean active) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.staff = staff;
        this.reason = reason;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.active = active;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getStaff() {
        return staff;
    }

    public void setStaff(String staff) {
        this.staff = staff;
    }

    public String getReason() {
        return reason;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Does not call touch, so updatedAt keeps its old value unless the caller stamps the change.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Marks the record as changed now.
     */
    public void touch() {
        this.updatedAt = Instant.now();
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    /**
     * A permanent mute is never expired. Because isBefore is strict, an expiry exactly equal to
     * now still counts as not expired.
     */
    public boolean isExpired() {
        return expiresAt != null && expiresAt.isBefore(Instant.now());
    }
}
