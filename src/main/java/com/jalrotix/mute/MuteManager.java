/*
 * Keeps mutes in memory keyed by player UUID and persists them through Gson as a JSON array in a
 * single file. load fills the map from that file, or writes an empty one when none exists, and
 * each change made here goes through saveAsync, which writes a snapshot of the map from the
 * plugin's async scheduler. Lifting or expiring a mute keeps the entry but marks it inactive, and
 * getActiveMute and getActiveMutes expire lapsed entries lazily when they read them. It also
 * resolves targets from UUID text or names, formats entries and broadcasts staff notices.
 */
package com.jalrotix.mute;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.util.ChatPalette;
import com.jalrotix.util.TimeFormatUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MuteManager {

    private final JalroTixPlugin plugin;
    private final Path storageFile;
    private final Gson gson;
    /**
     * Holds one entry per player: a new mute replaces the old entry, and inactive entries stay in
     * the map so findEntry can still return them.
     */
    private final ConcurrentMap<UUID, MuteEntry> mutes = new ConcurrentHashMap<>();

    public MuteManager(JalroTixPlugin plugin, Path storageFile, Gson gson) {
        this.plugin = plugin;
        this.storageFile = storageFile;
        this.gson = gson;
    }

    public void load() {
        try {
            // On first run the parent folders are created and an empty array is written, so later
            // loads find a file.
            if (!Files.exists(storageFile)) {
                Path parent = storageFile.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                save();
                return;
            }
            try (Reader reader = Files.newBufferedReader(storageFile)) {
                // An empty file deserializes to null, which leaves the map empty.
                MuteEntry[] loaded = gson.fromJson(reader, MuteEntry[].class);
                // Cleared after the file is parsed, so entries from an earlier load are replaced,
                // not merged.
                mutes.clear();
                if (loaded != null) {
                    for (MuteEntry entry : loaded) {
                        // Entries without a player id have no map key and are skipped.
                        if (entry.getPlayerId() != null) {
                            mutes.put(entry.getPlayerId(), entry);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load mutes", ex);
        }
    }

    /**
     * Synchronized so that several pending saveAsync tasks write the file one at a time.
     */
    public synchronized void save() {
        try {
            Path parent = storageFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Copying the values first gives Gson a fixed list while other threads keep changing
            // the map.
            Collection<MuteEntry> snapshot = new ArrayList<>(mutes.values());
            // The default options of newBufferedWriter truncate the existing file, so each save
            // rewrites the whole array.
            try (Writer writer = Files.newBufferedWriter(storageFile)) {
                gson.toJson(snapshot, writer);
            }
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save mutes", ex);
        }
    }

    public void saveAsync() {
        plugin.scheduler().runAsync(this::save);
    }

    public MuteEntry mutePlayer(UUID playerId, String playerName, String staff, String reason, Duration duration) {
        Instant now = Instant.now();
        // A null duration gives no expiry; a two-hour duration gives an expiry two hours after
        // now.
        Instant expiresAt = duration == null ? null : now.plus(duration);
        MuteEntry entry = new MuteEntry(playerId, playerName, staff, reason, now, expiresAt, true);
        entry.touch();
        // Replaces any earlier entry for the player, active or not.
        mutes.put(playerId, entry);
        saveAsync();
        return entry;
    }

    public boolean unmute(UUID uuid, String staff) {
        MuteEntry entry = mutes.get(uuid);
        // Returns false for an unknown player or an already lifted mute; a lapsed mute still
        // flagged active is lifted normally and returns true.
        if (entry == null || !entry.isActive()) {
            return false;
        }
        entry.setActive(false);
        // The staff field is overwritten with whoever lifted the mute.
        entry.setStaff(staff);
        entry.touch();
        saveAsync();
        return true;
    }

    public Optional<MuteEntry> getActiveMute(UUID uuid) {
        MuteEntry entry = mutes.get(uuid);
        if (entry == null) {
            return Optional.empty();
        }
        if (!entry.isActive()) {
            return Optional.empty();
        }
        // Expiry is applied on read: a lapsed mute is marked inactive and saved, and the caller
        // sees no mute.
        if (entry.isExpired()) {
            entry.setActive(false);
            entry.touch();
            saveAsync();
            return Optional.empty();
        }
        return Optional.of(entry);
    }

    public List<MuteEntry> getActiveMutes() {
        List<MuteEntry> snapshot = new ArrayList<>();
        boolean changed = false;
        for (MuteEntry entry : mutes.values()) {
            if (!entry.isActive()) {
                continue;
            }
            if (entry.isExpired()) {
                entry.setActive(false);
                entry.touch();
                changed = true;
                continue;
            }
            snapshot.add(entry);
        }
        // Expired entries found in this pass are saved together with a single saveAsync call.
        if (changed) {
            saveAsync();
        }
        return snapshot;
    }

    public Optional<MuteEntry> findEntry(UUID uuid) {
        return Optional.ofNullable(mutes.get(uuid));
    }

    public UUID resolveTarget(String input) {
        if (input == null) {
            return null;
        }
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException e) {
            // Text that is not a valid UUID is treated as a player name and resolved through
            // Bukkit's offline-player lookup.
            return Bukkit.getOfflinePlayer(input).getUniqueId();
        }
    }

    public String formatEntry(MuteEntry entry, String dateFormat, String permPlaceholder) {
        String expires = entry.isPermanent()
                ? permPlaceholder
                : TimeFormatUtil.formatInstant(entry.getExpiresAt(), dateFormat);
        // %n inserts the platform line separator, giving five lines such as "Player: Steve (uuid)"
        // followed by Reason, Staff and Expires.
        return String.format(Locale.ROOT,
                "Player: %s (%s)%nReason: %s%nStaff: %s%nExpires: %s",
                entry.getPlayerName(),
                entry.getPlayerId(),
                entry.getReason(),
                entry.getStaff(),
                expires);
    }

    public void notifyStaff(String message) {
        // The message is formatted once, and the scheduled task sends the same text to each
        // recipient.
        String formatted = plugin.getChatPalette().format(ChatPalette.Tone.INFO, message);
        // The online-player loop runs through the plugin's runSync scheduling, and only players
        // with jalrotix.notify receive the message.
        plugin.scheduler().runSync(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("jalrotix.notify")) {
                    player.sendMessage(formatted);
                }
            }
        });
    }
}
