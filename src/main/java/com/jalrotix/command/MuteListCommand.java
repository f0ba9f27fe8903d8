/*
 * Reads an optional page number and passes it with the sender to AdminCommandHandler.sendMuteList,
 * which builds and sends the list. A page that is not a number stops the command with a warning,
 * and the handler is not called.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Handles /mutes [page], the paged list of active mutes.
 */
public class MuteListCommand implements TabExecutor {

    private final AdminCommandHandler handler;

    public MuteListCommand(AdminCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        JalroTixPlugin plugin = handler.getPlugin();
        if (!sender.hasPermission("jalrotix.command.mutes")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }
        // With no page argument, the first page is shown.
        int page = 1;
        if (args.length >= 1) {
            try {
                // No range check is made here, so a page of 0 or a negative page reaches
                // sendMuteList as it was typed.
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException ignored) {
                plugin.sendWarning(sender, "Page must be a number.");
                return true;
            }
        }
        // Reached only after the permission check passes and the page parses.
        handler.sendMuteList(sender, page);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
