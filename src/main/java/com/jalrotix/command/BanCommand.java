/*
 * Checks the ban permission and the argument count, joins every word after the duration into the
 * reason, and passes the player, duration and reason to the shared AdminCommandHandler, which
 * returns the stored BanEntry. An IllegalArgumentException from that call is shown to the sender
 * as an error line. Otherwise the reply names the player from the entry and its expiry.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.ban.BanEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Handles /ban &lt;player&gt; &lt;duration|perm&gt; &lt;reason&gt;, the short form of /eliteban ban.
 */
public class BanCommand implements TabExecutor {

    /**
     * The plugin is reached through this handler rather than held directly.
     */
    private final AdminCommandHandler handler;

    public BanCommand(AdminCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        JalroTixPlugin plugin = handler.getPlugin();
        if (!sender.hasPermission("jalrotix.command.ban")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }
        // The reason is required, so three arguments are the least: "ban Steve 7d spam".
        if (args.length < 3) {
            plugin.sendWarning(sender, "Usage: /ban <player> <duration|perm> <reason>");
            return true;
        }
        // Example: args [Steve, 7d, spam, again] gives the reason "spam again", while args[0] and
        // args[1] stay the player and the duration.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        try {
            BanEntry entry = handler.ban(sender, args[0], args[1], reason);
            // isPermanent means expiresAt is null, so describeExpiry is only ever given a non-null
            // instant.
            String expires = entry.isPermanent() ? plugin.getPermanentPlaceholder() : plugin.describeExpiry(entry.getExpiresAt());
            plugin.sendSuccess(sender, "Banned " + entry.getPlayerName() + " until " + expires + ".");
        } catch (IllegalArgumentException ex) {
            plugin.sendError(sender, ex.getMessage());
        }
        // Returning true on every path, errors included, keeps Bukkit from printing the command's
        // usage text as well.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The same duration hints as /eliteban ban, for the duration argument only.
        List<String> completions = new ArrayList<>();
        // args.length is 2 while the second argument is being typed. The hints are not filtered by
        // what has been typed so far.
        if (args.length == 2) {
            completions.addAll(List.of("30m", "12h", "7d", "perm"));
        }
        return completions;
    }
}
