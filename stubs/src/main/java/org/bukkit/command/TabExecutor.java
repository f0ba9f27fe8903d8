/* Stand-in for the Paper server API: runs and completes a command. */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
