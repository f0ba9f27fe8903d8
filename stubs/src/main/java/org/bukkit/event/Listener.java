/* Stand-in for the Paper server API: holds event handlers. */
package org.bukkit.event;

public interface Listener {
}
