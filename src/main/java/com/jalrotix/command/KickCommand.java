/*
 * Kicks a player who is online, found by name through the server, and uses the remaining arguments
 * as the kick message, or a fixed default when there are none. Unlike the ban and mute commands,
 * it works on the plugin directly and makes no call that stores a record.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Handles /kick &lt;player&gt; [reason] for players who are online.
 */
public class KickCommand implements TabExecutor {

    private final JalroTixPlugin plugin;

    public KickCommand(JalroTixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("jalrotix.command.kick")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            plugin.sendWarning(sender, "Usage: /kick <player> [reason]");
            return true;
        }
        Player target = plugin.getServer().getPlayer(args[0]);
        // A null result and a player who is not online both end with the same warning, and nobody
        // is kicked.
        if (target == null || !target.isOnline()) {
            plugin.sendWarning(sender, args[0] + " is not online.");
            return true;
        }
        // Example: "/kick Steve go away" gives "go away", and "/kick Steve" alone gives "Kicked by
        // staff."
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by staff.";
        target.kickPlayer(reason);
        // The reply takes the name from the Player object, so it can differ in case from what was
        // typed.
        plugin.sendSuccess(sender, "Kicked " + target.getName() + " (" + reason + ").");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
