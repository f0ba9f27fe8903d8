/* Stand-in for the Paper server API: a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.*;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    // The stand-in's own hook (not in the real API): the host hands in the server, the name,
    // the data folder and the commands by lower-case name and alias.
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
        // Lines get a "[name] " prefix and go on to the server's log.
        this.logger = new Logger(name, null) {
            public void log(LogRecord record) {
                record.setMessage("[" + getName() + "] " + record.getMessage());
                server.getLogger().log(record);
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile(), ex);
        }
    }

    // Copies the bundled config.yml into the data folder unless a file is already there.
    public void saveDefaultConfig() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (!configFile().exists() && in != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, configFile().toPath());
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + configFile(), ex);
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }
}
