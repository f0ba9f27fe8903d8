/* Stand-in for the Paper server API: settings by dotted path. */
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);

    // A null value removes the entry.
    void set(String path, Object value);

    List<?> getList(String path);

    List<Integer> getIntegerList(String path);

    List<String> getStringList(String path);
}
