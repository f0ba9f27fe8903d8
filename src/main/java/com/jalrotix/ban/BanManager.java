/*
 * Keeps one ban entry per player UUID in a concurrent map and stores the whole map as a JSON array
 * in a single file. load replaces the map from disk, or creates the file when there is none.
 * banPlayer, unban, mergeRemote and the expiry checks in getActiveBan and getActiveBansSnapshot
 * each change the map and then queue an asynchronous full save. None of these remove entries:
 * ending a ban clears its active flag and calls touch, and mergeRemote compares getUpdatedAt
 * values to decide which copy of an entry to keep.
 */
package com.jalrotix.ban;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.util.ChatPalette;
import com.jalrotix.util.TimeFormatUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BanManager {
    private final JalroTixPlugin plugin;
    private final Path storageFile;
    private final Gson gson;
    /**
     * At most one entry per player; a new ban replaces whatever entry the player had, active or
     * not.
     */
    private final Map<UUID, BanEntry> bans = new ConcurrentHashMap<>();
    /**
     * Only load and save use this lock, and both take the write side; the read side is never taken
     * here.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public BanManager(JalroTixPlugin plugin, Path storageFile, Gson gson) {
        this.plugin = plugin;
        this.storageFile = storageFile;
        this.gson = gson;
    }

    /**
     * When the file is missing, this creates its directories and calls save, which writes the
     * current map and so creates the file; the nested write-lock acquisition works because the
     * lock is reentrant.
     */
    public void load() {
        lock.writeLock().lock();
        try {
            if (!Files.exists(storageFile)) {
                Path parent = storageFile.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                save();
                return;
            }
            try (Reader reader = Files.newBufferedReader(storageFile)) {
                // Gson returns null for an empty file, which the null check below handles.
                BanEntry[] loaded = gson.fromJson(reader, BanEntry[].class);
                // The map is cleared only after parsing succeeds, so a syntax error keeps the
                // entries already in memory.
                bans.clear();
                if (loaded != null) {
                    for (BanEntry entry : loaded) {
                        // An entry with no player id has no key, so it is skipped.
                        if (entry.getPlayerId() != null) {
                            bans.put(entry.getPlayerId(), entry);
                        }
                    }
                }
            }
        } catch (IOException | JsonSyntaxException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load bans", ex);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Takes the write lock, so a save overlaps neither another save nor a load. The map writes in
     * banPlayer, unban and mergeRemote do not take this lock.
     */
    public void save() {
        lock.writeLock().lock();
        try {
            Path parent = storageFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Copying the values first lets serialization walk a fixed list while other threads
            // may still change the map.
            Collection<BanEntry> snapshot = new ArrayList<>(bans.values());
            // The default open options truncate the file, so each save rewrites every entry,
            // inactive ones included.
            try (Writer writer = Files.newBufferedWriter(storageFile)) {
                gson.toJson(snapshot, writer);
            }
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save bans", ex);
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Returns before the write happens; rapid changes each queue their own full save, and the
     * write lock runs those saves one at a time.
     */
    public void saveAsync() {
        plugin.scheduler().runAsync(this::save);
    }

    public BanEntry banPlayer(UUID uuid, String playerName, String staff, String reason, Duration duration) {
        Instant now = Instant.now();
        // A null duration leaves expiresAt null; otherwise, for example, a two-hour ban created at
        // 10:00 expires at 12:00.
        Instant expiresAt = duration == null ? null : now.plus(duration);
        BanEntry entry = new BanEntry(uuid, playerName, staff, reason, now, expiresAt, true);
        entry.touch();
        bans.put(uuid, entry);
        saveAsync();
        return entry;
    }

    /**
     * Returns false when the player has no entry or the ban is already inactive; on success the
     * staff field is overwritten with the unbanning staff member.
     */
    public boolean unban(UUID uuid, String staff) {
        BanEntry entry = bans.get(uuid);
        if (entry == null || !entry.isActive()) {
            return false;
        }
        entry.setActive(false);
        entry.setStaff(staff);
        entry.touch();
        saveAsync();
        return true;
    }

    /**
     * Expiry is applied lazily: a read that finds an expired active ban deactivates it and queues
     * a save.
     */
    public Optional<BanEntry> getActiveBan(UUID uuid) {
        BanEntry entry = bans.get(uuid);
        if (entry == null) {
            return Optional.empty();
        }
        if (!entry.isActive()) {
            return Optional.empty();
        }
        if (entry.isExpired()) {
            entry.setActive(false);
            entry.touch();
            saveAsync();
            return Optional.empty();
        }
        return Optional.of(entry);
    }


    /**
     * Expired entries found during the scan are deactivated, and one save covers all of them.
     */
    public List<BanEntry> getActiveBansSnapshot() {
        List<BanEntry> snapshot = new ArrayList<>();
        boolean changed = false;
        for (BanEntry entry : bans.values()) {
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
        if (changed) {
            saveAsync();
        }
        return snapshot;
    }

    /**
     * Returns the stored entry whatever its state, unlike getActiveBan, which filters out inactive
     * and expired ones.
     */
    public Optional<BanEntry> findEntry(UUID uuid) {
        return Optional.ofNullable(bans.get(uuid));
    }

    /**
     * Remote entries for unknown players are always taken. Against an existing local entry, a
     * remote entry with no update time is ignored, a local entry with no update time loses, and
     * otherwise the remote entry wins only if strictly newer, so ties keep the local copy. For
     * example, local 10:00 and remote 10:05 replaces the entry and counts 1.
     */
    public int mergeRemote(Collection<BanEntry> remoteEntries) {
        if (remoteEntries == null || remoteEntries.isEmpty()) {
            return 0;
        }
        int applied = 0;
        for (BanEntry remote : remoteEntries) {
            if (remote.getPlayerId() == null) {
                continue;
            }
            BanEntry local = bans.get(remote.getPlayerId());
            if (local == null) {
                bans.put(remote.getPlayerId(), remote);
                applied++;
                continue;
            }
            if (remote.getUpdatedAt() == null) {
                continue;
            }
            if (local.getUpdatedAt() == null || remote.getUpdatedAt().isAfter(local.getUpdatedAt())) {
                bans.put(remote.getPlayerId(), remote);
                applied++;
            }
        }
        if (applied > 0) {
            saveAsync();
        }
        return applied;
    }

    /**
     * A live read-only view: it reflects later map changes and includes inactive entries.
     */
    public Collection<BanEntry> exportAll() {
        return Collections.unmodifiableCollection(bans.values());
    }

    public String formatEntry(BanEntry entry, String dateFormat, String permPlaceholder) {
        // Permanent entries show the caller's placeholder; %n below inserts the platform line
        // separator.
        String expires = entry.isPermanent() ? permPlaceholder
                : TimeFormatUtil.formatInstant(entry.getExpiresAt(), dateFormat);
        String active = entry.isActive() ? "Active" : "Inactive";
        return String.format(Locale.ROOT, "Player: %s (%s)%nReason: %s%nStaff: %s%nExpires: %s%nStatus: %s",
                entry.getPlayerName(), entry.getPlayerId(), entry.getReason(), entry.getStaff(), expires, active);
    }

    /**
     * Text that parses as a UUID is used directly; anything else is looked up as a player name, so
     * this returns null only for a null argument.
     */
    public UUID resolveTarget(String target) {
        if (target == null) {
            return null;
        }
        try {
            return UUID.fromString(target);
        } catch (IllegalArgumentException e) {
            return Bukkit.getOfflinePlayer(target).getUniqueId();
        }
    }

    /**
     * The message is formatted on the calling thread, while the loop over online players runs
     * through runSync on the server thread; only players holding the notify permission receive it.
     */
    public void notifyStaff(String message) {
        String formatted = plugin.getChatPalette().format(ChatPalette.Tone.INFO, message);
        plugin.scheduler().runSync(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("jalrotix.notify")) {
                    player.sendMessage(formatted);
                }
            }
        });
    }
}
