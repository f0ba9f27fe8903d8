/*
 * Checks the mute permission and that a player, a duration and a reason are all given, then passes
 * them to AdminCommandHandler.mute with every word after the duration joined as the reason. No
 * result from the handler is used, so the success line repeats the player name exactly as typed.
 */
package com.jalrotix.command;

import com.jalrotix.JalroTixPlugin;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Handles /mute &lt;player&gt; &lt;duration|perm&gt; &lt;reason&gt;, the short form of /eliteban mute.
 */
public class MuteCommand implements TabExecutor {

    private final AdminCommandHandler handler;

    public MuteCommand(AdminCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        JalroTixPlugin plugin = handler.getPlugin();
        if (!sender.hasPermission("jalrotix.command.mute")) {
            plugin.sendError(sender, "You do not have permission to use this command.");
            return true;
        }
        if (args.length < 3) {
            plugin.sendWarning(sender, "Usage: /mute <player> <duration|perm> <reason>");
            return true;
        }
        // Example: "/mute Steve 30m caps lock spam" gives the reason "caps lock spam".
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        try {
            handler.mute(sender, args[0], args[1], reason);
            // This line is reached only when mute threw nothing. An IllegalArgumentException skips
            // it and is reported as an error line instead.
            plugin.sendSuccess(sender, "Mute registered for " + args[0] + ".");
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
