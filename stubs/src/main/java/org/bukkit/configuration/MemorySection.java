/* Stand-in for the Paper server API: a section in memory. */
package org.bukkit.configuration;

import java.util.*;

// Nested maps are held as nested sections; lists are kept as they are.
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    protected MemorySection() {
    }

    // Replaces the contents with the map's; nested maps become sections.
    protected void load(Map<?, ?> map) {
        values.clear();
        map.forEach((key, value) -> values.put(String.valueOf(key), wrap(value)));
    }

    // The contents as plain nested maps.
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof MemorySection s ? s.toMap() : value));
        return map;
    }

    private static Object wrap(Object value) {
        if (value instanceof Map<?, ?> map) {
            MemorySection section = new MemorySection();
            section.load(map);
            return section;
        }
        return value;
    }

    // The section holding the path's last key; create makes missing ones, else null comes back.
    private MemorySection holder(String[] keys, boolean create) {
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.values.get(keys[i]);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection();
                section.values.put(keys[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    /**
     * An empty path looks up the key "" here, while Bukkit's MemorySection returns the section
     * itself for an empty path.
     */
    private Object get(String path) {
        String[] keys = path.split("\\.");
        MemorySection section = holder(keys, false);
        return section == null ? null : section.values.get(keys[keys.length - 1]);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof MemorySection || value instanceof List ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection s ? s : null;
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        MemorySection section = holder(keys, value != null);
        if (value == null) {
            if (section != null) {
                section.values.remove(keys[keys.length - 1]);
            }
        } else {
            section.values.put(keys[keys.length - 1], wrap(value));
        }
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    // The numbers in the list, as ints.
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        for (Object item : list == null ? List.of() : list) {
            // Only Number items count here; Bukkit also parses numeric Strings and takes
            // Characters by code, so ["5", 6] gives [6] here but [5, 6] in Bukkit.
            if (item instanceof Number n) {
                result.add(n.intValue());
            }
        }
        return result;
    }

    // Scalars as text; nulls, maps and lists are skipped.
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        for (Object item : list == null ? List.of() : list) {
            // Bukkit keeps only Strings and primitive wrappers; this stub also admits any other
            // non-null scalar, such as a Date from a YAML timestamp.
            if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                result.add(item.toString());
            }
        }
        return result;
    }
}
