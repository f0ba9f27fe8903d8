/*
 * Checks the sender's permission before anything else, then passes a player to the plugin's
 * sendPanelLink and refuses anyone else; every outcome returns true, so the server never prints
 * the command's usage text.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Handles /panel: a player gets a framed message whose footer opens a one-time panel login link.
 */
public class PanelLinkCommand implements TabExecutor {

    private final JalroTixPlugin plugin;

    public PanelLinkCommand(JalroTixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("jalrotix.command.panel")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }
        if (sender instanceof Player player) {
            plugin.sendPanelLink(player);
        } else {
            plugin.sendError(sender, "Only players can request panel links.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null, since null would make the server suggest online player
        // names.
        return List.of();
    }
}
