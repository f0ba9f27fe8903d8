/* Stand-in for the Paper server API: a plug-in. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Logger getLogger();

    File getDataFolder();

    Server getServer();
}
