/*
 * Parses the admin command and routes each sub-command to AdminCommandHandler or the plugin,
 * reporting every outcome through the plugin's send helpers. onCommand checks the permission,
 * lower-cases the first argument and dispatches to exactly one handle method. The ban, unban, mute
 * and unmute handlers turn an IllegalArgumentException from the handler into an error message
 * instead of letting it escape. onTabComplete suggests sub-command names and duration hints for
 * ban.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.ban.BanEntry;
import com.jalrotix.ban.BanManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Handles the admin command and its sub-commands. Every sub-command, panellink included, needs
 * jalrotix.admin, because the permission check runs before any argument is read.
 */
public class EliteBanCommand implements TabExecutor {

    private final JalroTixPlugin plugin;
    private final BanManager banManager;
    /**
     * Does the actual ban, mute, lookup and listing work; the methods here only check argument
     * counts and report the results.
     */
    private final AdminCommandHandler handler;

    public EliteBanCommand(JalroTixPlugin plugin, BanManager banManager, AdminCommandHandler handler) {
        this.plugin = plugin;
        this.banManager = banManager;
        this.handler = handler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("jalrotix.admin")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Locale.ROOT makes the match independent of the server's default locale, so "BAN" and
        // "Ban" both reach the ban case.
        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "ban" -> handleBan(sender, args);
            case "unban" -> handleUnban(sender, args);
            case "check" -> handleCheck(sender, args);
            case "reload" -> handleReload(sender);
            case "mute" -> handleMute(sender, args);
            case "unmute" -> handleUnmute(sender, args);
            case "mutes" -> handleMuteList(sender, args);
            case "panellink" -> handlePanelLink(sender);
            // An unknown sub-command shows the help list rather than an error.
            default -> sendHelp(sender, label);
        }
        // Returning true in every branch stops Bukkit from printing the usage text from the
        // command's plugin.yml entry.
        return true;
    }

    private void handleBan(CommandSender sender, String[] args) {
        // Needs the sub-command, target, duration and at least one reason word.
        if (args.length < 4) {
            plugin.sendWarning(sender, "Usage: /eliteban ban <player> <duration|perm> <reason>");
            return;
        }
        String targetArg = args[1];
        String durationArg = args[2];
        // Everything after the duration becomes the reason: "ban Steve 7d griefing spawn" gives
        // args of length 5 and the reason "griefing spawn".
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        try {
            BanEntry entry = handler.ban(sender, targetArg, durationArg, reason);
            // Permanent entries show the configured placeholder; timed ones get the expiry text
            // built by describeExpiry.
            String expires = entry.isPermanent() ? plugin.getPermanentPlaceholder() : plugin.describeExpiry(entry.getExpiresAt());
            plugin.sendSuccess(sender, "Banned " + entry.getPlayerName() + " until " + expires + ".");
        } catch (IllegalArgumentException ex) {
            plugin.sendError(sender, ex.getMessage());
        }
    }

    private void handleUnban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendWarning(sender, "Usage: /eliteban unban <player/uuid>");
            return;
        }
        try {
            boolean result = handler.unban(sender, args[1]);
            // False means the target had no active ban, which is reported as a warning, not an
            // error.
            if (!result) {
                plugin.sendWarning(sender, "Player is not currently banned.");
                return;
            }
            plugin.sendSuccess(sender, "Player has been unbanned.");
        } catch (IllegalArgumentException ex) {
            plugin.sendError(sender, ex.getMessage());
        }
    }

    private void handleCheck(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendWarning(sender, "Usage: /eliteban check <player/uuid>");
            return;
        }
        // The raw argument goes straight to sendBanInfo, which produces all output for this
        // sub-command.
        handler.sendBanInfo(sender, args[1]);
    }

    private void handleMute(CommandSender sender, String[] args) {
        if (args.length < 4) {
            plugin.sendWarning(sender, "Usage: /eliteban mute <player> <duration|perm> <reason>");
            return;
        }
        String targetArg = args[1];
        String durationArg = args[2];
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        try {
            handler.mute(sender, targetArg, durationArg, reason);
            // The confirmation echoes the target exactly as typed, not a resolved name.
            plugin.sendSuccess(sender, "Mute registered for " + targetArg + ".");
        } catch (IllegalArgumentException ex) {
            plugin.sendError(sender, ex.getMessage());
        }
    }

    private void handleUnmute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendWarning(sender, "Usage: /eliteban unmute <player/uuid>");
            return;
        }
        try {
            boolean removed = handler.unmute(sender, args[1]);
            if (!removed) {
                plugin.sendWarning(sender, "Player is not currently muted.");
                return;
            }
            plugin.sendSuccess(sender, "Player has been unmuted.");
        } catch (IllegalArgumentException ex) {
            plugin.sendError(sender, ex.getMessage());
        }
    }

    private void handleMuteList(CommandSender sender, String[] args) {
        // With no page argument the list starts at page 1; a parsed number is passed on as given.
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {
                plugin.sendWarning(sender, "Page must be a number.");
                return;
            }
        }
        handler.sendMuteList(sender, page);
    }

    private void handleReload(CommandSender sender) {
        plugin.reloadEliteConfigurations();
        plugin.sendSuccess(sender, "Elite Bans configuration reloaded.");
    }

    private void handlePanelLink(CommandSender sender) {
        // The pattern binds the sender as a Player; the console and command blocks get the error
        // instead.
        if (sender instanceof Player player) {
            plugin.sendPanelLink(player);
        } else {
            plugin.sendError(sender, "Only players can request panel links.");
        }
    }

    private void sendHelp(CommandSender sender, String label) {
        // Each line uses the label the sender typed, so an alias appears in the help exactly as it
        // was used.
        plugin.sendInfo(sender, List.of(
                "Elite Bans Commands",
                "/" + label + " ban <player> <duration> <reason>",
                "/" + label + " unban <player>",
                "/" + label + " check <player>",
                "/" + label + " reload",
                "/" + label + " mute <player> <duration> <reason>",
                "/" + label + " unmute <player>",
                "/" + label + " mutes [page]",
                "/" + label + " panellink"
        ));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            List<String> subs = List.of("ban", "unban", "check", "reload", "mute", "unmute", "mutes", "panellink");
            // Matching is by lower-cased prefix: "mu" yields mute and mutes, and an empty first
            // argument yields all eight names.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            for (String sub : subs) {
                if (sub.startsWith(prefix)) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 3 && "ban".equalsIgnoreCase(args[0])) {
            completions.addAll(List.of("30m", "12h", "7d", "perm"));
        }
        return completions;
    }
}
