/*
 * Carries out staff moderation actions: banning, muting, lifting either, showing one player's
 * record, and paged lists of active bans or mutes. Ban and mute check their arguments, resolve the
 * target to an OfflinePlayer, store the entry through BanManager or MuteManager and notify staff;
 * a ban also asks the plugin to kick the player. Bad input is reported by throwing
 * IllegalArgumentException, whereas the info and list methods send warnings or results to the
 * sender through the plugin.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.ban.BanEntry;
import com.jalrotix.ban.BanManager;
import com.jalrotix.mute.MuteEntry;
import com.jalrotix.mute.MuteManager;
import com.jalrotix.util.DurationParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class AdminCommandHandler {
    /**
     * Number of entries shown on each list page.
     */
    private static final int PAGE_SIZE = 8;

    private final JalroTixPlugin plugin;
    private final BanManager banManager;
    private final MuteManager muteManager;

    public AdminCommandHandler(JalroTixPlugin plugin, BanManager banManager, MuteManager muteManager) {
        this.plugin = plugin;
        this.banManager = banManager;
        this.muteManager = muteManager;
    }

    public JalroTixPlugin getPlugin() {
        return plugin;
    }

    /**
     * Target and reason must be non-blank; the duration text goes to DurationParser before the
     * target is resolved.
     */
    public BanEntry ban(CommandSender sender, String targetArg, String durationArg, String reason) {
        if (targetArg == null || targetArg.isBlank()) {
            throw new IllegalArgumentException("Target is required");
        }
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("Reason is required");
        }
        Duration duration = DurationParser.parse(durationArg);
        OfflinePlayer target;
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which
            // sends the argument to a name lookup instead.
            target = Bukkit.getOfflinePlayer(UUID.fromString(targetArg));
        } catch (IllegalArgumentException ex) {
            target = Bukkit.getOfflinePlayer(targetArg);
        }
        UUID uuid = target.getUniqueId();
        // When the server knows no name for the player, the text that was typed is stored and
        // shown.
        String resolvedName = target.getName() != null ? target.getName() : targetArg;
        BanEntry entry = banManager.banPlayer(uuid, resolvedName, sender.getName(), reason, duration);
        // The ban is stored before kickIfOnline receives the new entry.
        plugin.kickIfOnline(entry);
        banManager.notifyStaff(resolvedName + " was banned by " + sender.getName() + " (" + reason + ")");
        return entry;
    }

    /**
     * Follows the same steps as ban, except that it does not kick the player.
     */
    public MuteEntry mute(CommandSender sender, String targetArg, String durationArg, String reason) {
        if (targetArg == null || targetArg.isBlank()) {
            throw new IllegalArgumentException("Target is required");
        }
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("Reason is required");
        }
        Duration duration = DurationParser.parse(durationArg);
        OfflinePlayer target;
        try {
            target = Bukkit.getOfflinePlayer(UUID.fromString(targetArg));
        } catch (IllegalArgumentException ex) {
            target = Bukkit.getOfflinePlayer(targetArg);
        }
        UUID uuid = target.getUniqueId();
        String resolvedName = target.getName() != null ? target.getName() : targetArg;
        MuteEntry entry = muteManager.mutePlayer(uuid, resolvedName, sender.getName(), reason, duration);
        muteManager.notifyStaff(resolvedName + " was muted by " + sender.getName() + " (" + reason + ")");
        return entry;
    }

    /**
     * resolveTarget returns null only for a null argument, so the exception fires only then.
     * Returns false when there is no active ban, and the notice quotes the typed argument, not the
     * stored name.
     */
    public boolean unban(CommandSender sender, String targetArg) {
        UUID target = banManager.resolveTarget(targetArg);
        if (target == null) {
            throw new IllegalArgumentException("Unable to resolve target");
        }
        boolean removed = banManager.unban(target, sender.getName());
        if (removed) {
            banManager.notifyStaff(targetArg + " was unbanned by " + sender.getName());
        }
        return removed;
    }

    /**
     * Same flow as unban, but through MuteManager.
     */
    public boolean unmute(CommandSender sender, String targetArg) {
        UUID target = muteManager.resolveTarget(targetArg);
        if (target == null) {
            throw new IllegalArgumentException("Unable to resolve target");
        }
        boolean removed = muteManager.unmute(target, sender.getName());
        if (removed) {
            muteManager.notifyStaff(targetArg + " was unmuted by " + sender.getName());
        }
        return removed;
    }

    /**
     * Uses findEntry, so inactive bans are shown too, with their status line.
     */
    public void sendBanInfo(CommandSender sender, String targetArg) {
        UUID target = banManager.resolveTarget(targetArg);
        if (target == null) {
            plugin.sendWarning(sender, "Unable to resolve target.");
            return;
        }
        Optional<BanEntry> entry = banManager.findEntry(target);
        if (entry.isEmpty()) {
            plugin.sendInfo(sender, "No bans recorded for that player.");
            return;
        }
        plugin.sendInfo(sender, banManager.formatEntry(entry.get(), plugin.getDateFormat(), plugin.getPermanentPlaceholder()));
    }

    public void sendMuteInfo(CommandSender sender, String targetArg) {
        UUID target = muteManager.resolveTarget(targetArg);
        if (target == null) {
            plugin.sendWarning(sender, "Unable to resolve target.");
            return;
        }
        Optional<MuteEntry> entry = muteManager.findEntry(target);
        if (entry.isEmpty()) {
            plugin.sendInfo(sender, "No mute recorded for that player.");
            return;
        }
        plugin.sendInfo(sender, muteManager.formatEntry(entry.get(), plugin.getDateFormat(), plugin.getPermanentPlaceholder()));
    }

    public void sendBanList(CommandSender sender, int page) {
        List<BanEntry> entries = new ArrayList<>(banManager.getActiveBansSnapshot());
        // Sorts by creation time, newest first; because reversed() applies to the whole
        // comparator, entries with a null creation time sort first.
        entries.sort(Comparator.comparing(BanEntry::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())).reversed());
        if (entries.isEmpty()) {
            plugin.sendInfo(sender, "There are no active bans.");
            return;
        }
        int total = entries.size();
        // For example, 17 entries at 8 per page give ceil(2.125) = 3 pages.
        int pages = (int) Math.ceil((double) total / PAGE_SIZE);
        // Out-of-range pages are clamped: 0 or negative shows page 1, and page 10 of 3 shows page
        // 3, which covers indices 16 to 16, a single line.
        int safePage = Math.max(1, Math.min(page, pages));
        int start = (safePage - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "Active bans (%d total) \u2013 Page %d/%d", total, safePage, pages));
        for (int i = start; i < end; i++) {
            BanEntry entry = entries.get(i);
            // Permanent entries use the configured placeholder; other entries get the plugin's
            // description of their expiry time.
            String expires = entry.isPermanent() ? plugin.getPermanentPlaceholder() : plugin.describeExpiry(entry.getExpiresAt());
            lines.add(String.format(Locale.ROOT, "%s by %s | Reason: %s | Expires: %s",
                    entry.getPlayerName(), entry.getStaff(), entry.getReason(), expires));
        }
        plugin.sendInfo(sender, lines);
    }

    /**
     * Mirrors sendBanList, with entries from MuteManager.getActiveMutes.
     */
    public void sendMuteList(CommandSender sender, int page) {
        List<MuteEntry> entries = new ArrayList<>(muteManager.getActiveMutes());
        entries.sort(Comparator.comparing(MuteEntry::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())).reversed());
        if (entries.isEmpty()) {
            plugin.sendInfo(sender, "There are no active mutes.");
            return;
        }
        int total = entries.size();
        int pages = (int) Math.ceil((double) total / PAGE_SIZE);
        int safePage = Math.max(1, Math.min(page, pages));
        int start = (safePage - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "Active mutes (%d total) \u2013 Page %d/%d", total, safePage, pages));
        for (int i = start; i < end; i++) {
            MuteEntry entry = entries.get(i);
            String expires = entry.isPermanent() ? plugin.getPermanentPlaceholder() : plugin.describeExpiry(entry.getExpiresAt());
            lines.add(String.format(Locale.ROOT, "%s by %s | Reason: %s | Expires: %s",
                    entry.getPlayerName(), entry.getStaff(), entry.getReason(), expires));
        }
        plugin.sendInfo(sender, lines);
    }
}
