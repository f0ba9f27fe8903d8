/*
 * Checks the unban permission, then passes the first argument, a name or UUID as text, to
 * AdminCommandHandler.unban. A false result is reported as a warning that the player is not
 * banned. An IllegalArgumentException from the handler is reported as an error with its message,
 * so only a true result gives the success line.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Handles /unban &lt;player|uuid&gt;.
 */
public class UnbanCommand implements TabExecutor {

    private final AdminCommandHandler handler;

    public UnbanCommand(AdminCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        JalroTixPlugin plugin = handler.getPlugin();
        if (!sender.hasPermission("jalrotix.command.unban")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            plugin.sendWarning(sender, "Usage: /unban <player/uuid>");
            return true;
        }
        try {
            // Only args[0] is used, and any further arguments are ignored.
            if (!handler.unban(sender, args[0])) {
                plugin.sendWarning(sender, "Player is not currently banned.");
                return true;
            }
            plugin.sendSuccess(sender, "Player has been unbanned.");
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
