/*
 * Checks the unmute permission, then passes the first argument, a name or UUID as text, to
 * AdminCommandHandler.unmute. A false result is reported as a warning that the player is not
 * muted. An IllegalArgumentException from the handler is reported as an error with its message, so
 * only a true result gives the success line.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Handles /unmute &lt;player|uuid&gt;.
 */
public class UnmuteCommand implements TabExecutor {

    private final AdminCommandHandler handler;

    public UnmuteCommand(AdminCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        JalroTixPlugin plugin = handler.getPlugin();
        if (!sender.hasPermission("jalrotix.command.unmute")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            plugin.sendWarning(sender, "Usage: /unmute <player/uuid>");
            return true;
        }
        try {
            // Only args[0] is used, and any further arguments are ignored.
            if (!handler.unmute(sender, args[0])) {
                plugin.sendWarning(sender, "Player is not currently muted.");
                return true;
            }
            plugin.sendSuccess(sender, "Player has been unmuted.");
        } catch (IllegalArgumentException ex) {
            plugin.sendError(sender, ex.getMessage());
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
